// Stand-in for Google Mobile Ads' LoadAdError (com.google.android.gms.ads.LoadAdError), not served
// by any registry. The last argument stands for the SDK's response info, which the app never
// reads (it passes null), so it is typed Object and not kept.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {

    public LoadAdError(int code, String message, String domain, AdError cause, Object responseInfo) {
        super(code, message, domain, cause);
    }
}
