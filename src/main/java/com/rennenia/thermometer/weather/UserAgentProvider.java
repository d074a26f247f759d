package com.rennenia.thermometer.weather;

import android.content.Context;

import com.rennenia.thermometer.R;

/**
 * Identifies the app to the weather services by name, version and package, as met.no asks its
 * clients to do.
 */
public class UserAgentProvider {

    public static String getUserAgent(Context context) {
        String version = "";
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return context.getString(R.string.app_name) + "/" + version + " (" + context.getPackageName() + ")";
    }
}
