package com.rennenia.thermometer;

import static org.junit.Assert.assertEquals;

import com.rennenia.thermometer.timezone.TimeZoneLookup;
import com.rennenia.thermometer.timezone.lookup.TimeZoneFinder;

import org.junit.Test;

public class TimeZoneLookupTest {

    private static String zone(double latitude, double longitude) {
        return TimeZoneLookup.getInstance(TimeZoneFinder.class).findTimeZone(latitude, longitude).getID();
    }

    @Test
    public void nearestListedZoneToAPosition() {
        assertEquals("Europe/London", zone(51.5074, -0.1278));
        assertEquals("America/New_York", zone(40.7128, -74.0060));
        assertEquals("America/Chicago", zone(41.8781, -87.6298));
        assertEquals("Asia/Tokyo", zone(35.6762, 139.6503));
        assertEquals("Australia/Sydney", zone(-33.8688, 151.2093));
        // Badajoz lies in Spain near the border, but Lisbon is the nearest listed city.
        assertEquals("Europe/Lisbon", zone(38.88, -6.97));
        // Across the date line: Fiji's city is at 178.4° E.
        assertEquals("Pacific/Fiji", zone(-18.0, -179.9));
        // A listed city's own position, where the distance to it is zero.
        assertEquals("Europe/Oslo", zone(59.9167, 10.75));
        // Coyhaique's own zone is newer than this JDK's zone data.
        assertEquals("America/Santiago", zone(-45.57, -72.07));
    }
}
