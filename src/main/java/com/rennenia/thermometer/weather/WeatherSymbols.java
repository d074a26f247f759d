/*
 * Turns met.no symbol numbers into row positions in a table of drawable icons. translateSymbol
 * picks the position, and iconTable holds a drawable resource and a second number at each
 * position. Several inputs share one position, and any number not listed falls back to position 0.
 */
package com.rennenia.thermometer.weather;

import android.util.Log;

import com.rennenia.thermometer.R;

public class WeatherSymbols {
    /**
     * Each row is {drawable resource id, number}, and the number equals the row's own position in
     * every row except the last, which holds 3200.
     */
    public static final int[][] iconTable = {{R.drawable.clouds, 0}, {R.drawable.rain, 1}, {R.drawable.rain, 2}, {R.drawable.rain, 3},
            {R.drawable.rain, 4}, {R.drawable.rain_snow, 5}, {R.drawable.rain, 6}, {R.drawable.rain_snow, 7}, {R.drawable.umbrella, 8}, {R.drawable.umbrella, 9},
            {R.drawable.rain, 10}, {R.drawable.rain, 11}, {R.drawable.rain, 12}, {R.drawable.snowflake, 13}, {R.drawable.snowflake, 14},
            {R.drawable.snowflake, 15}, {R.drawable.snowflake, 16}, {R.drawable.rain, 17}, {R.drawable.umbrella, 18}, {R.drawable.clouds, 19}, {R.drawable.clouds, 20},
            {R.drawable.clouds, 21}, {R.drawable.clouds, 22}, {R.drawable.clouds, 23}, {R.drawable.clouds, 24}, {R.drawable.clouds, 25}, {R.drawable.clouds, 26},
            {R.drawable.clouds_moon, 27}, {R.drawable.clouds, 28}, {R.drawable.clouds_moon, 29}, {R.drawable.sun_cloud, 30}, {R.drawable.moon, 31}, {R.drawable.sun, 32},
            {R.drawable.moon, 33}, {R.drawable.sun, 34}, {R.drawable.clouds, 35}, {R.drawable.playa, 36}, {R.drawable.rain, 37}, {R.drawable.rain, 38}, {R.drawable.rain, 39},
            {R.drawable.rain, 40}, {R.drawable.snowflake, 41}, {R.drawable.snowflake, 42}, {R.drawable.snowflake, 43},
            {R.drawable.sun_cloud, 44}, {R.drawable.rain, 45}, {R.drawable.snowflake, 46}, {R.drawable.rain, 47},
            {R.drawable.clouds, 3200}};

    // Maps a met.no symbol number to an index of iconTable
    public static int translateSymbol(int inputCode) {
        // Logs every input at debug level before mapping it.
        Log.d("TEST", "translateFromNorway: " + inputCode);
        // Only six results are possible: 32, 1, 5, 13, 8, or the default 0, and each is a valid
        // iconTable row. Example: 7 and 20 both give 5, while 1 gives 32.
        switch (inputCode) {
            case 1:
                return 32;
            case 5:
            case 6:
            case 10:
            case 11:
                return 1;
            case 7:
                return 5;
            case 8:
            case 13:
            case 14:
                return 13;
            case 9:
            case 12:
                return 8;
            case 20:
            case 26:
            case 27:
            case 31:
            case 32:
                return 5;
            case 21:
            case 28:
            case 29:
            case 33:
            case 34:
                return 13;
            case 22:
            case 24:
            case 30:
                return 8;
            case 23:
            case 25:
                return 1;
            case 40:
            case 46:
                return 8;
            case 41:
                return 1;
            case 42:
            case 43:
            case 47:
            case 48:
                return 5;
            case 44:
            case 45:
            case 49:
            case 50:
                return 13;
        }

        // Any number not listed ends here and selects row 0, including the 0 that mostFrequent
        // returns for an empty day, negative values and values above 50.
        return 0;
    }
}
