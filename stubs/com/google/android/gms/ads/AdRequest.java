/* Stand-in for Google AdMob's ad request (see MobileAds): it carries nothing. */
package com.google.android.gms.ads;

public class AdRequest {

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
