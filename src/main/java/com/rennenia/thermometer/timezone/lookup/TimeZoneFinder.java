/*
 * Keeps every zone point in a list and finds the one nearest a query by a linear scan of
 * great-circle distances.
 */
package com.rennenia.thermometer.timezone.lookup;

import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;

public class TimeZoneFinder extends ZoneStore {

    private List<LocationPoint> zones = new LinkedList<>();

    @Override
    public void addPoint(LocationPoint point) {
        zones.add(point);
    }

    @Override
    public TimeZone nearestTimeZone(LocationPoint point) {
        // The scan starts from the first point, so the list must be non-empty. Because the
        // comparison is strict, the earlier point wins when distances are equal.
        LocationPoint minPoint = zones.get(0);
        double minimal = pointDistance(point, minPoint);
        for (LocationPoint z : zones.subList(1, zones.size())) {
            double distance = pointDistance(point, z);
            if (distance < minimal) {
                minimal = distance;
                minPoint = z;
            }
        }
        // An id that TimeZone does not recognise yields GMT.
        return TimeZone.getTimeZone(minPoint.getTimeZoneId());
    }
}
