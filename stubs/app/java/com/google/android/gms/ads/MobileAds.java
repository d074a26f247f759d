// Stand-in for the Google Mobile Ads SDK initialisation entry point,
// com.google.android.gms.ads.MobileAds. Not served by any registry; there is no SDK to start.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    public static void initialize(Context context) {
        // Nothing to initialise: no ad is ever served by these stand-ins.
    }
}
