package com.rennenia.thermometer.settings;

import android.content.res.Resources;

import com.rennenia.thermometer.R;

import java.util.Calendar;

public class DateFormatter {

    public static String getTodayDateString(Resources resources){
        Calendar instance = Calendar.getInstance();
        // Day of the month, from 1 to 31, shown before the month name, e.g. "7 " plus the March
        // string.
        int date = instance.get(Calendar.DATE);

        // Calendar.MONTH is zero-based, so 0 is January and 11 is December.
        switch (instance.get(Calendar.MONTH)){
            case 0:
                return date+" "+resources.getString(R.string.january);
            case 1:
                return date+" "+resources.getString(R.string.february);
            case 2:
                return date+" "+resources.getString(R.string.march);
            case 3:
                return date+" "+resources.getString(R.string.april);
            case 4:
                return date+" "+resources.getString(R.string.may);
            case 5:
                return date+" "+resources.getString(R.string.june);
            case 6:
                return date+" "+resources.getString(R.string.july);
            case 7:
                return date+" "+resources.getString(R.string.august);
            case 8:
                return date+" "+resources.getString(R.string.september);
            case 9:
                return date+" "+resources.getString(R.string.october);
            case 10:
                return date+" "+resources.getString(R.string.november);
            case 11:
                return date+" "+resources.getString(R.string.december);
        }

        // Only reached if MONTH is outside 0..11, which a Gregorian calendar never returns.
        return "";

    }

    public static String getTodayName(Resources resources){
        Calendar instance = Calendar.getInstance();
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday.
        switch (instance.get(Calendar.DAY_OF_WEEK)){
            case 1:
                return resources.getString(R.string.sunday);
            case 2:
                return resources.getString(R.string.monday);
            case 3:
                return resources.getString(R.string.tuesday);
            case 4:
                return resources.getString(R.string.wednesday);
            case 5:
                return resources.getString(R.string.thursday);
            case 6:
                return resources.getString(R.string.friday);
            case 7:
                return resources.getString(R.string.saturday);
        }

        return "";

    }

    public static String getDayAfterTomorrowName(Resources resources){
        Calendar instance = Calendar.getInstance();
        // Wraps past Saturday: Friday (6) + 2 = 8 becomes Sunday (1), and Saturday (7) + 2 = 9
        // becomes Monday (2).
        switch (instance.get(Calendar.DAY_OF_WEEK) + 2 == 8 ? 1 : instance.get(Calendar.DAY_OF_WEEK) + 2 == 9 ? 2 : instance.get(Calendar.DAY_OF_WEEK) + 2){
            case 1:
                return resources.getString(R.string.sunday);
            case 2:
                return resources.getString(R.string.monday);
            case 3:
                return resources.getString(R.string.tuesday);
            case 4:
                return resources.getString(R.string.wednesday);
            case 5:
                return resources.getString(R.string.thursday);
            case 6:
                return resources.getString(R.string.friday);
            case 7:
                return resources.getString(R.string.saturday);
        }

        return "";

    }

    public static String getTomorrowName(Resources resources){
        Calendar instance = Calendar.getInstance();
        // Saturday (7) + 1 = 8 wraps to Sunday (1).
        switch (instance.get(Calendar.DAY_OF_WEEK)+1 > 7 ? 1 : instance.get(Calendar.DAY_OF_WEEK)+1){
            case 1:
                return resources.getString(R.string.sunday);
            case 2:
                return resources.getString(R.string.monday);
            case 3:
                return resources.getString(R.string.tuesday);
            case 4:
                return resources.getString(R.string.wednesday);
            case 5:
                return resources.getString(R.string.thursday);
            case 6:
                return resources.getString(R.string.friday);
            case 7:
                return resources.getString(R.string.saturday);
        }

        return "";

    }

}
