// Stand-in for Google Mobile Ads (pre-20 API), not the real library: an ad loads, and showing it
// reports it opened, the reward earned, and then closed.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.ads.AdRequest;

public class RewardedAd {
    private static final RewardItem REWARD = new RewardItem() {
        public String getType() { return "reward"; }
        public int getAmount() { return 1; }
    };
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean loaded;

    public RewardedAd(Context context, String adUnitId) {}

    public boolean isLoaded() { return loaded; }

    public void loadAd(AdRequest adRequest, RewardedAdLoadCallback callback) {
        handler.post(() -> { loaded = true; callback.onRewardedAdLoaded(); });
    }

    /** A loaded ad is used up. */
    public void show(Activity activity, RewardedAdCallback callback) {
        if (!loaded) return;
        loaded = false;
        handler.post(() -> {
            callback.onRewardedAdOpened();
            callback.onUserEarnedReward(REWARD);
            callback.onRewardedAdClosed();
        });
    }
}
