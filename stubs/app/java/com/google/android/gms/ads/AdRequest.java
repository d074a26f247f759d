// Stand-in for Google Mobile Ads' AdRequest (com.google.android.gms.ads.AdRequest), not served by
// any registry: only the Builder().build() path the app uses.
package com.google.android.gms.ads;

public class AdRequest {

    /** The "no fill" error code a stand-in load reports: no ad is ever served here. */
    public static final int ERROR_CODE_NO_FILL = 3;

    AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
