// Stands in for the device's geocoder backend (android.location.Geocoder) under Robolectric, where
// SDK 35 finds nothing by name (the call times out) and names nothing from a position. Answers from
// a small table of real places: by name (a region or country, which has no locality, by its own),
// and by the nearest place to a position.
// Registered with shadows=stubs.geocoder.ShadowPlacesGeocoder in robolectric.properties.
package stubs.geocoder;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

@Implements(value = Geocoder.class)
public class ShadowPlacesGeocoder {

    /**
     * Locality, sub-admin area, admin area, country, country code, latitude, longitude; a region or
     * a country has null where it has no such part.
     */
    private static final Object[][] PLACES = {
            {"London", "Greater London", "England", "United Kingdom", "GB", 51.5074, -0.1278},
            {"Paris", "Paris", "Île-de-France", "France", "FR", 48.8566, 2.3522},
            {"Paris", "Lamar County", "Texas", "United States", "US", 33.6609, -95.5555},
            {"Berlin", "Berlin", "Berlin", "Germany", "DE", 52.5200, 13.4050},
            {"Warsaw", "Warszawa", "Masovian Voivodeship", "Poland", "PL", 52.2297, 21.0122},
            {"Oslo", "Oslo", "Oslo", "Norway", "NO", 59.9139, 10.7522},
            {"Tromsø", "Tromsø", "Troms", "Norway", "NO", 69.6492, 18.9553},
            {"Madrid", "Madrid", "Community of Madrid", "Spain", "ES", 40.4168, -3.7038},
            {"Rome", "Rome", "Lazio", "Italy", "IT", 41.9028, 12.4964},
            {"Amsterdam", "Amsterdam", "North Holland", "Netherlands", "NL", 52.3676, 4.9041},
            {"New York", "New York County", "New York", "United States", "US", 40.7128, -74.0060},
            {"San Francisco", "San Francisco County", "California", "United States", "US", 37.7749, -122.4194},
            {"Chicago", "Cook County", "Illinois", "United States", "US", 41.8781, -87.6298},
            {"Springfield", "Sangamon County", "Illinois", "United States", "US", 39.7817, -89.6501},
            {"Springfield", "Greene County", "Missouri", "United States", "US", 37.2090, -93.2923},
            {"Springfield", "Hampden County", "Massachusetts", "United States", "US", 42.1015, -72.5898},
            {"São Paulo", "São Paulo", "São Paulo", "Brazil", "BR", -23.5505, -46.6333},
            {"Tokyo", "Chiyoda", "Tokyo", "Japan", "JP", 35.6762, 139.6503},
            {"New Delhi", "New Delhi", "Delhi", "India", "IN", 28.6139, 77.2090},
            {"Sydney", "Sydney", "New South Wales", "Australia", "AU", -33.8688, 151.2093},
            {"Longyearbyen", "Svalbard", "Svalbard", "Norway", "NO", 78.2232, 15.6267},
            {null, null, "Texas", "United States", "US", 31.0, -100.0},
            {null, null, "Georgia", "United States", "US", 32.6, -83.4},
            {null, null, null, "Georgia", "GE", 42.3, 43.4},
    };

    @Implementation
    protected static boolean isPresent() {
        return true;
    }

    /**
     * Places whose name (placeName) equals or starts with the text before the first comma (ignoring
     * case); any further comma-separated parts must each start an admin area, county, country or
     * country code of the place ("Paris, Texas"). Exact matches come first.
     */
    @Implementation
    protected List<Address> getFromLocationName(String locationName, int maxResults) {
        if (locationName == null) {
            throw new IllegalArgumentException("locationName == null");
        }
        String[] parts = locationName.split(",");
        String name = parts[0].trim().toLowerCase(Locale.ROOT);
        List<Address> exact = new ArrayList<>();
        List<Address> prefix = new ArrayList<>();
        if (name.isEmpty()) {
            return exact;
        }
        for (Object[] p : PLACES) {
            String locality = placeName(p).toLowerCase(Locale.ROOT);
            if (!locality.startsWith(name) || !qualifiersMatch(p, parts)) {
                continue;
            }
            (locality.equals(name) ? exact : prefix).add(toAddress(p));
        }
        exact.addAll(prefix);
        return new ArrayList<>(exact.subList(0, Math.min(Math.max(maxResults, 0), exact.size())));
    }

    private static boolean qualifiersMatch(Object[] place, String[] parts) {
        for (int i = 1; i < parts.length; i++) {
            String q = parts[i].trim().toLowerCase(Locale.ROOT);
            boolean hit = q.isEmpty();
            for (int f = 1; f <= 4 && !hit; f++) {
                hit = place[f] != null
                        && ((String) place[f]).toLowerCase(Locale.ROOT).startsWith(q);
            }
            if (!hit) {
                return false;
            }
        }
        return true;
    }

    /** The locality, else the admin area, else the country. */
    private static String placeName(Object[] p) {
        return (String) (p[0] != null ? p[0] : p[2] != null ? p[2] : p[3]);
    }

    /** The places nearest to the position by great-circle distance, closest first. */
    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        if (latitude < -90 || latitude > 90) {
            throw new IllegalArgumentException("invalid latitude: " + latitude);
        }
        if (longitude < -180 || longitude > 180) {
            throw new IllegalArgumentException("invalid longitude: " + longitude);
        }
        List<Object[]> sorted = new ArrayList<>(List.of(PLACES));
        sorted.sort(Comparator.comparingDouble(p -> kilometres(latitude, longitude, (double) p[5], (double) p[6])));
        List<Address> result = new ArrayList<>();
        for (int i = 0; i < Math.min(Math.max(maxResults, 0), sorted.size()); i++) {
            result.add(toAddress(sorted.get(i)));
        }
        return result;
    }

    private static double kilometres(double lat1, double lon1, double lat2, double lon2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double dp = p2 - p1, dl = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dp / 2) * Math.sin(dp / 2)
                + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 2 * 6371.0 * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    private static Address toAddress(Object[] p) {
        Address a = new Address(Locale.getDefault());
        a.setLocality((String) p[0]);
        a.setSubAdminArea((String) p[1]);
        a.setAdminArea((String) p[2]);
        a.setCountryName((String) p[3]);
        a.setCountryCode((String) p[4]);
        a.setLatitude((double) p[5]);
        a.setLongitude((double) p[6]);
        a.setAddressLine(0, p[0] != null ? p[0] + ", " + p[2] + ", " + p[3]
                : p[2] != null ? p[2] + ", " + p[3] : (String) p[3]);
        return a;
    }
}
