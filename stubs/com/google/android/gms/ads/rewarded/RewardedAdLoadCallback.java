// Stand-in for Google Mobile Ads (pre-20 API), not the real library.
package com.google.android.gms.ads.rewarded;

public class RewardedAdLoadCallback {
    public void onRewardedAdLoaded() {}
    public void onRewardedAdFailedToLoad(int errorCode) {}
}
