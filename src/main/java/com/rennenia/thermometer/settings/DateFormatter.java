/*
 * Builds localized date labels from the device clock. Each static method reads a fresh Calendar in
 * the default time zone and maps the month or weekday to a string resource, so the text follows
 * the app's translations. Calendar weekdays run from SUNDAY = 1 to SATURDAY = 7, and the tomorrow
 * and day-after methods wrap past 7 back to the start of the week. No state is kept between calls,
 * so the results change at midnight.
 */
package com.rennenia.thermometer.settings;

import android.content.res.Resources;

import com.rennenia.thermometer.R;

import java.util.Calendar;

public class DateFormatter {

    /**
     * Gives the day of the month, a space and the month name, e.g. the 5th of March gives "5 "
     * followed by the march string. The day is not padded, so the 5th is "5", not "05".
     */
    public static String getTodayDateString(Resources resources){
        Calendar instance = Calendar.getInstance();
        int date = instance.get(Calendar.DATE);

        switch (instance.get(Calendar.MONTH)){
            case Calendar.JANUARY:
                return date+" "+resources.getString(R.string.january);
            case Calendar.FEBRUARY:
                return date+" "+resources.getString(R.string.february);
            case Calendar.MARCH:
                return date+" "+resources.getString(R.string.march);
            case Calendar.APRIL:
                return date+" "+resources.getString(R.string.april);
            case Calendar.MAY:
                return date+" "+resources.getString(R.string.may);
            case Calendar.JUNE:
                return date+" "+resources.getString(R.string.june);
            case Calendar.JULY:
                return date+" "+resources.getString(R.string.july);
            case Calendar.AUGUST:
                return date+" "+resources.getString(R.string.august);
            case Calendar.SEPTEMBER:
                return date+" "+resources.getString(R.string.september);
            case Calendar.OCTOBER:
                return date+" "+resources.getString(R.string.october);
            case Calendar.NOVEMBER:
                return date+" "+resources.getString(R.string.november);
            case Calendar.DECEMBER:
                return date+" "+resources.getString(R.string.december);
        }

        // Reached only if the month matches no case; Calendar months run from JANUARY = 0 to
        // DECEMBER = 11, and all of them are covered above.
        return "";

    }

    /**
     * Names today's weekday from DAY_OF_WEEK, which is read once per call.
     */
    public static String getTodayName(Resources resources){
        Calendar instance = Calendar.getInstance();
        switch (instance.get(Calendar.DAY_OF_WEEK)){
            case Calendar.SUNDAY:
                return resources.getString(R.string.sunday);
            case Calendar.MONDAY:
                return resources.getString(R.string.monday);
            case Calendar.TUESDAY:
                return resources.getString(R.string.tuesday);
            case Calendar.WEDNESDAY:
                return resources.getString(R.string.wednesday);
            case Calendar.THURSDAY:
                return resources.getString(R.string.thursday);
            case Calendar.FRIDAY:
                return resources.getString(R.string.friday);
            case Calendar.SATURDAY:
                return resources.getString(R.string.saturday);
        }

        return "";

    }

    public static String getDayAfterTomorrowName(Resources resources){
        Calendar instance = Calendar.getInstance();
        // Adds two days and wraps. Friday (6) + 2 = 8 maps to Sunday (1), Saturday (7) + 2 = 9
        // maps to Monday (2), and Wednesday (4) + 2 = 6 stays Friday.
        switch (instance.get(Calendar.DAY_OF_WEEK) + 2 == 8 ? 1 : instance.get(Calendar.DAY_OF_WEEK) + 2 == 9 ? 2 : instance.get(Calendar.DAY_OF_WEEK) + 2){
            case Calendar.SUNDAY:
                return resources.getString(R.string.sunday);
            case Calendar.MONDAY:
                return resources.getString(R.string.monday);
            case Calendar.TUESDAY:
                return resources.getString(R.string.tuesday);
            case Calendar.WEDNESDAY:
                return resources.getString(R.string.wednesday);
            case Calendar.THURSDAY:
                return resources.getString(R.string.thursday);
            case Calendar.FRIDAY:
                return resources.getString(R.string.friday);
            case Calendar.SATURDAY:
                return resources.getString(R.string.saturday);
        }

        // Reached only if the wrapped value left the range 1 to 7, which the two-step wrap above
        // rules out for DAY_OF_WEEK values 1 to 7.
        return "";

    }

    public static String getTomorrowName(Resources resources){
        Calendar instance = Calendar.getInstance();
        // Adds one day and wraps past Saturday: 7 + 1 = 8 is above 7, so Sunday (1) is used, while
        // Tuesday (3) + 1 = 4 gives Wednesday.
        switch (instance.get(Calendar.DAY_OF_WEEK)+1 > 7 ? 1 : instance.get(Calendar.DAY_OF_WEEK)+1){
            case Calendar.SUNDAY:
                return resources.getString(R.string.sunday);
            case Calendar.MONDAY:
                return resources.getString(R.string.monday);
            case Calendar.TUESDAY:
                return resources.getString(R.string.tuesday);
            case Calendar.WEDNESDAY:
                return resources.getString(R.string.wednesday);
            case Calendar.THURSDAY:
                return resources.getString(R.string.thursday);
            case Calendar.FRIDAY:
                return resources.getString(R.string.friday);
            case Calendar.SATURDAY:
                return resources.getString(R.string.saturday);
        }

        return "";

    }

}
