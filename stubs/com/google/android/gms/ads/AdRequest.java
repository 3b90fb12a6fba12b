// Stand-in for com.google.android.gms.ads.AdRequest of the Google Mobile Ads SDK (AdMob), not the real library:
// an empty request for the AdView stand-in; Maven Central does not serve the real one.
package com.google.android.gms.ads;

public final class AdRequest {

    private AdRequest() {
    }

    public static final class Builder {

        /**
         * Unlike the SDK's builder, this builder offers only build(), so no keywords or extras can
         * be set.
         */
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
