// Stand-in for Google Mobile Ads (pre-20 API), not the real library.
package com.google.android.gms.ads;

public final class AdRequest {

    private AdRequest() {}

    public static final class Builder {
        public Builder() {}
        public AdRequest build() { return new AdRequest(); }
    }
}
