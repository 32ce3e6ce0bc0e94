// Stand-in for Google Mobile Ads (pre-20 API), not the real library.
package com.google.android.gms.ads;

public final class AdSize {
    public AdSize(int width, int height) {}
}
