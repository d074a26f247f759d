// Stand-in for the Google Mobile Ads SDK initialisation entry point, which the app calls as
// com.google.android.gms.ads.o.a(context). Not served by any registry; there is no SDK to start.
package com.google.android.gms.ads;

import android.content.Context;

public class o {

    public static void a(Context context) {
        // Nothing to initialise: no ad is ever served by these stand-ins.
    }
}
