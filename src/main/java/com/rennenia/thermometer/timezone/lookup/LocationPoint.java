/*
 * Holds a latitude and longitude pair, with a time zone id for points loaded from the zone table
 * and none for query points.
 */
package com.rennenia.thermometer.timezone.lookup;

import java.util.Arrays;

public class LocationPoint {

    private double[] coordinates;
    private String timeZoneId;

    public LocationPoint(double latitude, double longitude, String timeZoneId) {
        coordinates = new double[]{latitude, longitude};
        this.timeZoneId = timeZoneId;
    }

    /**
     * Keeps the given array itself; index 0 is latitude and index 1 is longitude.
     */
    public LocationPoint(double[] coordinates) {
        this.coordinates = coordinates;
    }

    public double[] getCoordinates() {
        return coordinates;
    }

    public double getLatitude() {
        return coordinates[0];
    }

    public double getLongitude() {
        return coordinates[1];
    }

    public String getTimeZoneId() {
        return timeZoneId;
    }

    /**
     * Compares coordinates only and ignores the zone id. An argument whose class is neither
     * LocationPoint nor a superclass of it throws IllegalArgumentException.
     */
    @Override
    public boolean equals(Object o) {
        if (!o.getClass().isAssignableFrom(LocationPoint.class)) {
            throw new IllegalArgumentException("provided obj is: " + o);
        }
        return Arrays.equals(coordinates, ((LocationPoint) o).getCoordinates());
    }
}
