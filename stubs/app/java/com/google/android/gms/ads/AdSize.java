// Stand-in for Google Mobile Ads' AdSize (com.google.android.gms.ads.AdSize), not served by any
// registry. The app reads the standard banner size, BANNER.
package com.google.android.gms.ads;

public class AdSize {

    /** The standard 320x50 dp banner. */
    public static final AdSize BANNER = new AdSize(320, 50);

    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public String toString() {
        return width + "x" + height + "_as";
    }
}
