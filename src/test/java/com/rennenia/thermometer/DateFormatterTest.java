package com.rennenia.thermometer;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;

import com.rennenia.thermometer.settings.DateFormatter;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.TimeZone;

public class DateFormatterTest extends AppTestBase {

    private static final int[] DAYS = {R.string.sunday, R.string.monday, R.string.tuesday,
            R.string.wednesday, R.string.thursday, R.string.friday, R.string.saturday};

    private static String expected(Resources res) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, 1);
        String tomorrow = res.getString(DAYS[day.get(Calendar.DAY_OF_WEEK) - 1]);
        day.add(Calendar.DATE, 1);
        return tomorrow + "/" + res.getString(DAYS[day.get(Calendar.DAY_OF_WEEK) - 1]);
    }

    @Test
    public void forecastDayNamesWrapThroughTheWeek() {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        // UTC+14 and UTC-12 are a day apart, so together they see different week days.
        for (String zone : new String[]{"UTC", "Pacific/Kiritimati", "Etc/GMT+12"}) {
            TimeZone.setDefault(TimeZone.getTimeZone(zone));
            String before = expected(res);
            String actual = DateFormatter.getTomorrowName(res) + "/" + DateFormatter.getDayAfterTomorrowName(res);
            String after = expected(res);
            // The date may turn over between the calls; the result must match one side of it.
            assertEquals(zone, actual.equals(after) ? after : before, actual);
        }
    }
}
