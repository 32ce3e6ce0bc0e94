// Stand-in for Google Mobile Ads (pre-20 API), not the real library: an empty banner that loads on the main looper.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public final class AdView extends FrameLayout {
    private AdListener adListener;

    public AdView(Context context) { super(context); }

    public void setAdSize(AdSize adSize) {}
    public void setAdUnitId(String adUnitId) {}
    public void setAdListener(AdListener adListener) { this.adListener = adListener; }

    /** The ad loads; the listener set by the time the main looper runs is told. */
    public void loadAd(AdRequest adRequest) {
        new Handler(Looper.getMainLooper()).post(() -> { if (adListener != null) adListener.onAdLoaded(); });
    }
}
