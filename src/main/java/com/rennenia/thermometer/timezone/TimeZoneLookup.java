/*
 * Finds the time zone for a coordinate by loading the bundled timezones.csv into a ZoneStore and
 * asking it for the nearest known point. The store type is passed as a class and instantiated
 * reflectively. One lookup is cached statically; it is rebuilt, and the file read again, when a
 * different store class is requested.
 */
package com.rennenia.thermometer.timezone;

import com.rennenia.thermometer.timezone.lookup.LocationPoint;
import com.rennenia.thermometer.timezone.lookup.ZoneStore;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.TimeZone;

public class TimeZoneLookup {

    private static TimeZoneLookup instance;
    private ZoneStore store;

    private TimeZoneLookup(Class storeClass) {
        // The class must be ZoneStore or a subclass, and newInstance needs it to have a public
        // no-argument constructor.
        if (!ZoneStore.class.isAssignableFrom(storeClass)) {
            throw new IllegalArgumentException("Illegal store provided: " + storeClass.getName());
        }
        try {
            this.store = (ZoneStore) storeClass.newInstance();
            loadZones();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static TimeZoneLookup getInstance(Class storeClass) {
        if (instance == null || !instance.getStoreClass().equals(storeClass)) {
            instance = new TimeZoneLookup(storeClass);
        }
        return instance;
    }

    private void loadZones() {
        // Each line has the form "zoneId;latitude;longitude"; for example,
        // "Europe/Paris;48.85;2.35" adds a point at 48.85, 2.35 for that zone.
        BufferedReader br = new BufferedReader(new InputStreamReader(TimeZoneLookup.class.getResourceAsStream("/timezones.csv")));
        String line = null;
        try {
            while ((line = br.readLine()) != null) {
                String[] parts = line.split(";");
                store.addPoint(new LocationPoint(Double.valueOf(parts[1]), Double.valueOf(parts[2]), parts[0]));
            }
            br.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public Class getStoreClass() {
        return store.getClass();
    }

    public TimeZone findTimeZone(double latitude, double longitude) {
        return store.nearestTimeZone(new LocationPoint(new double[]{latitude, longitude}));
    }
}
