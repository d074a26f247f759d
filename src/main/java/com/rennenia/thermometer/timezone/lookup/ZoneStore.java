package com.rennenia.thermometer.timezone.lookup;

import java.util.TimeZone;

public abstract class ZoneStore {

    /**
     * Inputs are in degrees; the result is the central angle in degrees.
     */
    protected double angularDistance(double lat1, double lng1, double lat2,
                                     double lng2) {

        double lat1Radians = Math.toRadians(lat1);
        double lng1Radians = Math.toRadians(lng1);
        double lat2Radians = Math.toRadians(lat2);
        double lng2Radians = Math.toRadians(lng2);

        // Spherical law of cosines; acos yields 0 to 180 degrees. Rounding can put the cosine of
        // two equal points just above 1, where acos gives NaN, so it is capped at 1.
        double d = Math.toDegrees(Math.acos(Math.min(1, Math.sin(lat1Radians) * Math.sin(lat2Radians) + Math.cos(lat1Radians)
                * Math.cos(lat2Radians) * Math.cos(lng2Radians - lng1Radians))));

        return d <= 180 ? d : 360 - d;
    }

    protected double distanceKm(double lat1, double lng1, double lat2,
                                double lng2) {
        // One degree of arc is taken as 111.1 km, so 90 degrees gives 9999 km.
        return angularDistance(lat1, lng1, lat2, lng2) * 111.1;
    }

    protected double pointDistance(LocationPoint p1, LocationPoint p2) {
        return distanceKm(p1.getLatitude(), p1.getLongitude(), p2.getLatitude(),
                p2.getLongitude());
    }

    public abstract void addPoint(LocationPoint point);

    public abstract TimeZone nearestTimeZone(LocationPoint point);
}
