/*
 * Reads the temperature unit from the "settings" preferences, the same file SettingsStore uses,
 * and holds the enums for unit, location mode and widget style.
 */
package com.rennenia.thermometer.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class TemperatureUnitLoader {

    public static TemperatureUnit getTemperatureUnit(Context context) {
        SharedPreferences settings = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        // The stored int is used as an ordinal: 0, or nothing stored, gives CELSIUS and 1 gives
        // FAHRENHEIT. Any other value is out of range for values() and throws before the switch.
        // Reordering the constants changes what saved settings mean.
        TemperatureUnit temperatureUnit = TemperatureUnit.values()[settings.getInt("unit", 0)];
        switch (temperatureUnit){
            case CELSIUS: {
                Log.d("Thermometer", "Check unit: " + temperatureUnit);
                return TemperatureUnit.CELSIUS;
            }
            case FAHRENHEIT:{
                Log.d("Thermometer", "Check unit: " + temperatureUnit);
                return TemperatureUnit.FAHRENHEIT;
            }
            default:{
                Log.d("Thermometer", "Check unit: " + temperatureUnit);
                return TemperatureUnit.CELSIUS;
            }
        }

    }

    public static enum LocationMode {
        NAMED_LOCATION,
        GPS_STATIC_LOCATION,
        FOLLOW_LOCATION
    }

    public static enum WidgetStyle {
        STEEL, THERMOMETER, SKY
    }

    public static enum TemperatureUnit {
        CELSIUS, FAHRENHEIT;

    }
}
