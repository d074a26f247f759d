/*
 * Reads and writes app settings in the private "settings" preferences file, and checks whether any
 * thermometer display is on screen. The SharedPreferences handle is cached in a static field on
 * first use, so every later call shares it, whatever context is passed. Writes use commit, so each
 * setter returns only after the value is stored.
 */
package com.rennenia.thermometer.settings;

import android.annotation.SuppressLint;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;

import common.lib.applib.util.AppUtils;

import com.rennenia.thermometer.ThermometerAppWidgetProvider;

@SuppressLint("ApplySharedPref")
public class SettingsStore {
    private static SharedPreferences preferences;

    /**
     * The flags are checked in a fixed order: user name, then follow, then GPS. If more than one
     * is true, the earlier one wins, and with none set the mode is NAMED_LOCATION.
     */
    public static TemperatureUnitLoader.LocationMode getLocationMode(Context context) {
        if (getPreferences(context).getBoolean("location_by_user", false)) {
            return TemperatureUnitLoader.LocationMode.NAMED_LOCATION;
        } else if (getPreferences(context).getBoolean("location_follow", false)) {
            return TemperatureUnitLoader.LocationMode.FOLLOW_LOCATION;
        } else if (getPreferences(context).getBoolean("location_by_gps", false)) {
            return TemperatureUnitLoader.LocationMode.GPS_STATIC_LOCATION;
        }

        return TemperatureUnitLoader.LocationMode.NAMED_LOCATION;
    }

    public static SharedPreferences getPreferences(Context context) {
        if (preferences == null){
            preferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        }
        return preferences;
    }

    public static int getRefreshInterval(Context context) {
        // With nothing stored the interval is 2. For a non-premium user a stored 0 is rewritten to
        // 1 and the value is read again, so such users never get 0 back.
        int refreshTime = getPreferences(context).getInt("refresh", 2);

        if (!AppUtils.isPremium(context) && refreshTime==0)
            setRefreshInterval(context, 1);

        return getPreferences(context).getInt("refresh", 2);
    }

    public static boolean hasWidgets(Context context) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // A null manager counts as no widgets; otherwise any placed ThermometerAppWidgetProvider
        // instance counts.
        return appWidgetManager != null && appWidgetManager.getAppWidgetIds(new ComponentName(context, ThermometerAppWidgetProvider.class)).length > 0;
    }

    public static boolean isStatusBarTempEnabled(Context context) {
        return getPreferences(context).getBoolean("status_bar_temp", false);
    }

    public static void setLocationMode(Context context, TemperatureUnitLoader.LocationMode locationMode) {
        // All three flags are cleared before one is set, which keeps at most one of them true for
        // getLocationMode.
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putBoolean("location_by_gps", false);
        editor.putBoolean("location_follow", false);
        editor.putBoolean("location_by_user", false);

        switch (locationMode) {
            case GPS_STATIC_LOCATION: {
                editor.putBoolean("location_by_gps", true);
                break;
            }
            case FOLLOW_LOCATION: {
                editor.putBoolean("location_follow", true);
                break;
            }
            case NAMED_LOCATION: {
                editor.putBoolean("location_by_user", true);
                break;
            }
        }
        editor.commit();
    }

    public static void setStatusBarTempEnabled(Context context, boolean isStatusBarTempEnabled) {
        getPreferences(context).edit().putBoolean("status_bar_temp", isStatusBarTempEnabled).commit();
    }

    public static void setRefreshInterval(Context context, int millis) {
        getPreferences(context).edit().putInt("refresh", millis).commit();
    }

    public static boolean isTempDisplayActive(Context context) {
        return isStatusBarTempEnabled(context) || hasWidgets(context);
    }
}
