// Stand-in for Google Mobile Ads (pre-20 API), not the real library: an ad loads, and showing it reports it closed.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class InterstitialAd {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AdListener adListener;
    private boolean loaded;

    public InterstitialAd(Context context) {}

    public void setAdUnitId(String adUnitId) {}
    public void setAdListener(AdListener adListener) { this.adListener = adListener; }
    public boolean isLoaded() { return loaded; }

    public void loadAd(AdRequest adRequest) {
        handler.post(() -> { loaded = true; if (adListener != null) adListener.onAdLoaded(); });
    }

    /** A loaded ad is used up and reports that it closed. */
    public void show() {
        if (!loaded) return;
        loaded = false;
        handler.post(() -> { if (adListener != null) adListener.onAdClosed(); });
    }
}
