// Stands in for the two weather services the app asks over HTTP: met.no (the classic location
// forecast and the sunrise API) and aviationweather.gov (the ADDS station search and METARs).
// A local server on 127.0.0.1 whose answers are computed from the requested position and time by
// a small climate model; nothing is canned. pointAppHere() sets the app's base-address properties.
package stubs.weather;

import com.luckycatlabs.sunrisesunset.SunriseSunsetCalculator;
import com.luckycatlabs.sunrisesunset.dto.Location;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public final class WeatherServer {

    public static final String METNO_PROPERTY = "weather.metno.url";
    public static final String AVIATION_PROPERTY = "weather.aviation.url";

    /** Real airfields: ICAO id, name, country, latitude, longitude, elevation in metres. */
    private static final Object[][] STATIONS = {
            {"EGLL", "LONDON/HEATHROW", "GB", 51.4775, -0.4614, 25},
            {"LFPG", "PARIS/CHARLES DE GAULLE", "FR", 49.0097, 2.5479, 119},
            {"EDDB", "BERLIN/BRANDENBURG", "DE", 52.3667, 13.5033, 48},
            {"EPWA", "WARSAW/CHOPIN", "PL", 52.1657, 20.9671, 110},
            {"ENGM", "OSLO/GARDERMOEN", "NO", 60.1939, 11.1004, 208},
            {"LEMD", "MADRID/BARAJAS", "ES", 40.4719, -3.5626, 610},
            {"LIRF", "ROME/FIUMICINO", "IT", 41.8003, 12.2389, 5},
            {"EHAM", "AMSTERDAM/SCHIPHOL", "NL", 52.3086, 4.7639, -3},
            {"KJFK", "NEW YORK/JFK", "US", 40.6398, -73.7789, 4},
            {"KSFO", "SAN FRANCISCO INTL", "US", 37.6190, -122.3750, 4},
            {"KORD", "CHICAGO/O'HARE", "US", 41.9786, -87.9048, 205},
            {"KSPI", "SPRINGFIELD/CAPITAL", "US", 39.8441, -89.6779, 181},
            {"KSGF", "SPRINGFIELD-BRANSON", "US", 37.2457, -93.3886, 386},
            {"KPRX", "PARIS/COX FIELD", "US", 33.6366, -95.4508, 167},
            {"SBGR", "SAO PAULO/GUARULHOS", "BR", -23.4356, -46.4731, 750},
            {"RJTT", "TOKYO/HANEDA", "JP", 35.5523, 139.7798, 6},
            {"VIDP", "DELHI/INDIRA GANDHI", "IN", 28.5665, 77.1031, 237},
            {"YSSY", "SYDNEY/KINGSFORD SMITH", "AU", -33.9461, 151.1772, 6},
    };

    private static final DateTimeFormatter ISO_Z = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'");
    private static final DateTimeFormatter SUN_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxx");

    private final HttpServer server;
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private volatile boolean metNoAvailable = true;
    private volatile boolean aviationAvailable = true;

    private WeatherServer() throws IOException {
        // Listens only on loopback and over plain HTTP, whereas the public met.no and
        // aviationweather.gov services are reached over HTTPS.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
    }

    /** Starts a server on a free port of 127.0.0.1. */
    public static WeatherServer start() throws IOException {
        WeatherServer s = new WeatherServer();
        s.server.start();
        return s;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Points both of the app's weather base addresses at this server. */
    public WeatherServer pointAppHere() {
        System.setProperty(METNO_PROPERTY, baseUrl());
        System.setProperty(AVIATION_PROPERTY, baseUrl());
        return this;
    }

    /** Stops the server and clears the base-address properties that still point here. */
    public void stop() {
        server.stop(0);
        for (String p : new String[]{METNO_PROPERTY, AVIATION_PROPERTY}) {
            if (baseUrl().equals(System.getProperty(p))) System.clearProperty(p);
        }
    }

    /** false: every met.no request (forecast and sunrise) answers 503. */
    public void setMetNoAvailable(boolean available) {
        metNoAvailable = available;
    }

    /** false: every aviationweather request (stations and METARs) answers 503. */
    public void setAviationAvailable(boolean available) {
        aviationAvailable = available;
    }

    /** Path and query of every request received so far, in order. */
    public List<String> requests() {
        return List.copyOf(requests);
    }

    /**
     * No request method or header is checked; the public met.no API refuses requests that lack an
     * identifying User-Agent, which this server answers normally.
     */
    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getRawPath();
        String query = ex.getRequestURI().getRawQuery() == null ? "" : ex.getRequestURI().getRawQuery();
        requests.add(path + "?" + query);
        boolean aviation = path.equals("/adds/dataserver_current/httpparam");
        int status = 200;
        String body;
        try {
            if (path.startsWith("/weatherapi/") && !metNoAvailable || aviation && !aviationAvailable) {
                status = 503;
                body = "service unavailable";
            } else if ((body = answer(path, query, aviation)) == null) {
                status = 404;
                body = "not found";
            }
        } catch (RuntimeException e) {
            status = 400;
            body = "bad request: " + e;
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", status == 200 ? "text/xml; charset=utf-8" : "text/plain");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    /** The answer to a request, or null for an unknown one. */
    private static String answer(String path, String query, boolean aviation) {
        // The forecast query separates lat and lon with ';', the others use '&'.
        Map<String, String> q = params(query, path.startsWith("/weatherapi/locationforecast/") ? "[&;]" : "&");
        if (path.equals("/weatherapi/locationforecast/2.0/classic")) {
            // Values come from the deterministic climate model below rather than real forecasts,
            // so the same position and hour always give the same numbers.
            return forecast(num(q, "lat"), num(q, "lon"), Instant.now());
        } else if (path.equals("/weatherapi/sunrise/2.0/")) {
            // Only lat, lon and date are read; the offset parameter that the public sunrise 2.0
            // API takes is ignored, and every time is written in UTC.
            return sun(num(q, "lat"), num(q, "lon"), LocalDate.parse(q.get("date")));
        } else if (aviation && "stations".equals(q.get("dataSource"))) {
            String[] r = q.get("radialDistance").split("[;,]"); // miles;lon,lat
            return stations(Double.parseDouble(r[0]), Double.parseDouble(r[2]), Double.parseDouble(r[1]));
        } else if (aviation && "metars".equals(q.get("dataSource"))) {
            // Only stationString is read, so parameters such as hoursBeforeNow, which select past
            // reports on the public service, have no effect and at most one report is returned.
            return metar(q.get("stationString"), Instant.now());
        }
        return null;
    }

    private static Map<String, String> params(String query, String separator) {
        Map<String, String> m = new HashMap<>();
        for (String part : query.split(separator)) {
            int eq = part.indexOf('=');
            if (eq > 0) m.put(part.substring(0, eq), part.substring(eq + 1));
        }
        return m;
    }

    private static double num(Map<String, String> q, String key) {
        return Double.parseDouble(q.get(key));
    }

    // ---- the climate model ----

    /** Deterministic value in [0, 1) for a grid cell and a number. */
    private static double hash(long cellLat, long cellLon, long n) {
        long x = cellLat * 0x9E3779B97F4A7C15L ^ cellLon * 0xC2B2AE3D27D4EB4FL ^ n * 0x165667B19E3779F9L;
        x = (x ^ (x >>> 30)) * 0xBF58476D1CE4E5B9L;
        x = (x ^ (x >>> 27)) * 0x94D049BB133111EBL;
        return ((x ^ (x >>> 31)) >>> 11) / (double) (1L << 53);
    }

    /** Value in [0, 1] varying smoothly over 2-degree cells, so neighbouring places share weather. */
    static double field(double lat, double lon, long n) {
        double y = lat / 2, x = lon / 2, fy = y - Math.floor(y), fx = x - Math.floor(x);
        long y0 = (long) Math.floor(y), x0 = (long) Math.floor(x);
        double v = (hash(y0, x0, n) * (1 - fx) + hash(y0, x0 + 1, n) * fx) * (1 - fy)
                + (hash(y0 + 1, x0, n) * (1 - fx) + hash(y0 + 1, x0 + 1, n) * fx) * fy;
        return Math.max(0, Math.min(1, 0.5 + (v - 0.5) * 1.8)); // undo the averaging's squeeze
    }

    private static long day(Instant t) {
        return Math.floorDiv(t.getEpochSecond(), 86400); // UTC day number
    }

    /** Cloud cover 0..1: the day's regime, drifting slowly through the hours. */
    static double cloudiness(double lat, double lon, Instant t) {
        double hour = Math.floorMod(t.getEpochSecond(), 86400) / 3600.0;
        double drift = 0.1 * Math.sin(2 * Math.PI * (hour / 24.0 + field(lat, lon, day(t) + 7919)));
        return Math.max(0, Math.min(1, field(lat, lon, day(t)) + drift));
    }

    /** Precipitation tendency 0..1 for the day. */
    static double wetness(double lat, double lon, Instant t) {
        return field(lat, lon, day(t) + 104729);
    }

    /** Air temperature in Celsius: latitude, season (by hemisphere), local solar hour, clouds. */
    static double temperature(double lat, double lon, Instant t) {
        ZonedDateTime z = t.atZone(ZoneOffset.UTC);
        double mean = 27 - 0.0055 * lat * lat;
        double season = -Math.min(15, 0.18 * Math.abs(lat)) * Math.signum(lat)
                * Math.cos(2 * Math.PI * (z.getDayOfYear() - 15) / 365.25);
        double solarHour = z.getHour() + z.getMinute() / 60.0 + lon / 15.0;
        double daily = (6 - 3.5 * cloudiness(lat, lon, t)) * Math.cos(2 * Math.PI * (solarHour - 15) / 24);
        double weatherOffset = 3 * (field(lat, lon, day(t) + 31337) - 0.5);
        return Math.round((mean + season + daily + weatherOffset) * 10) / 10.0;
    }

    /** met.no legacy symbol number (1..50) for the weather at a position and time. */
    static int symbol(double lat, double lon, Instant t) {
        double cloud = cloudiness(lat, lon, t);
        double wet = wetness(lat, lon, t);
        double temp = temperature(lat, lon, t);
        if (wet > 0.55 && cloud > 0.45) {
            boolean heavy = wet > 0.85;
            if (temp < 0) return cloud > 0.7 ? 13 : 8;               // Snow / SnowSun
            if (temp < 2) return cloud > 0.7 ? 12 : 7;               // Sleet / SleetSun
            if (heavy && temp > 18) return cloud > 0.7 ? 11 : 6;     // RainThunder / LightRainThunderSun
            if (cloud > 0.7) return heavy ? 10 : 9;                  // Rain / LightRain
            return 5;                                                // LightRainSun
        }
        return cloud < 0.2 ? 1 : cloud < 0.45 ? 2 : cloud < 0.7 ? 3 : 4; // Sun .. Cloud
    }

    /** met.no's names for the symbol numbers used above. */
    private static final String[] SYMBOL_NAMES = {"", "Sun", "LightCloud", "PartlyCloud", "Cloud", "LightRainSun",
            "LightRainThunderSun", "SleetSun", "SnowSun", "LightRain", "Rain", "RainThunder", "Sleet", "Snow"};

    static double precipitation(int symbol, double wet) {
        return symbol <= 4 ? 0 : Math.round((symbol == 10 || symbol == 11 ? 1.5 : 0.3) * (0.5 + wet) * 10) / 10.0;
    }

    static double pressureHpa(double lat, double lon, Instant t) {
        return Math.round((1028 - 30 * wetness(lat, lon, t) - 6 * cloudiness(lat, lon, t)) * 10) / 10.0;
    }

    // ---- met.no ----

    /**
     * Hourly from the current UTC hour through the end of the third UTC day after today: for each
     * hour an instant entry (temperature...), then periods of 1, 3 and 6 hours starting there, each
     * with precipitation and a symbol (the 6-hour one also with min/max temperature).
     */
    private static String forecast(double lat, double lon, Instant now) {
        Instant start = now.truncatedTo(ChronoUnit.HOURS);
        // Ends after the third day following today, well short of the public locationforecast,
        // which reaches more than a week ahead.
        Instant end = now.atZone(ZoneOffset.UTC).toLocalDate().plusDays(4).atStartOfDay(ZoneOffset.UTC).toInstant();
        // The altitude attribute is fixed at 0 for every position, whereas the public service
        // gives the height of the place.
        String loc = String.format(Locale.ROOT, "<location altitude=\"0\" latitude=\"%.4f\" longitude=\"%.4f\">", lat, lon);
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
                .append("<weatherdata created=\"").append(iso(now)).append("\">\n")
                .append("  <meta><model name=\"LOCAL\" termin=\"").append(iso(start)).append("\"/></meta>\n")
                .append("  <product class=\"pointData\">\n");
        for (Instant t = start; t.isBefore(end); t = t.plus(1, ChronoUnit.HOURS)) {
            // The location element's first child is whitespace: the app's parser skips child 0.
            sb.append(String.format(Locale.ROOT, "    <time datatype=\"forecast\" from=\"%s\" to=\"%s\">\n      %s\n"
                            + "        <temperature id=\"TTT\" unit=\"celsius\" value=\"%.1f\"/>\n"
                            + "        <pressure id=\"pr\" unit=\"hPa\" value=\"%.1f\"/>\n"
                            + "        <cloudiness id=\"NN\" percent=\"%.1f\"/>\n      </location>\n    </time>\n",
                    iso(t), iso(t), loc, temperature(lat, lon, t), pressureHpa(lat, lon, t), 100 * cloudiness(lat, lon, t)));
            for (int hours : new int[]{1, 3, 6}) {
                Instant to = t.plus(hours, ChronoUnit.HOURS);
                int sym = symbol(lat, lon, t.plus(hours * 30L, ChronoUnit.MINUTES));
                sb.append("    <time datatype=\"forecast\" from=\"").append(iso(t)).append("\" to=\"").append(iso(to))
                        .append("\">\n      ").append(loc).append("\n")
                        .append(String.format(Locale.ROOT, "        <precipitation unit=\"mm\" value=\"%.1f\"/>\n",
                                hours * precipitation(sym, wetness(lat, lon, t))));
                if (hours == 6) {
                    double min = 999, max = -999;
                    for (int h = 0; h <= 6; h++) {
                        double v = temperature(lat, lon, t.plus(h, ChronoUnit.HOURS));
                        min = Math.min(min, v);
                        max = Math.max(max, v);
                    }
                    sb.append(String.format(Locale.ROOT, "        <minTemperature id=\"TTT\" unit=\"celsius\" value=\"%.1f\"/>\n"
                            + "        <maxTemperature id=\"TTT\" unit=\"celsius\" value=\"%.1f\"/>\n", min, max));
                }
                sb.append("        <symbol id=\"").append(SYMBOL_NAMES[sym]).append("\" number=\"").append(sym)
                        .append("\"/>\n      </location>\n    </time>\n");
            }
        }
        return sb.append("  </product>\n</weatherdata>\n").toString();
    }

    private static String iso(Instant t) {
        return ISO_Z.format(t.atZone(ZoneOffset.UTC));
    }

    private static String sun(double lat, double lon, LocalDate date) {
        Calendar day = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        day.clear();
        day.set(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth(), 12, 0, 0);
        SunriseSunsetCalculator calc = new SunriseSunsetCalculator(new Location(lat, lon), TimeZone.getTimeZone("UTC"));
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<astrodata>\n")
                .append(String.format(Locale.ROOT, "  <location latitude=\"%.4f\" longitude=\"%.4f\">\n", lat, lon))
                .append("    <time date=\"").append(date).append("\">\n");
        // Polar day or night: the library finds no event and the element is left out.
        Calendar rise = calc.getOfficialSunriseCalendarForDate(day);
        Calendar set = calc.getOfficialSunsetCalendarForDate(day);
        // Written as e.g. 2024-06-01T03:43:00+0000, the form the app's "...ssZZZZZ" pattern parses.
        if (rise != null) sb.append("      <sunrise time=\"").append(SUN_TIME.format(rise.toInstant().atZone(ZoneOffset.UTC))).append("\"/>\n");
        if (set != null) sb.append("      <sunset time=\"").append(SUN_TIME.format(set.toInstant().atZone(ZoneOffset.UTC))).append("\"/>\n");
        // Only sunrise and sunset are written; the public sunrise answer also carries elements
        // such as solar noon and moon events.
        return sb.append("    </time>\n  </location>\n</astrodata>\n").toString();
    }

    // ---- aviationweather.gov (written without whitespace inside elements: the app reads the
    // first text after a start tag) ----

    private static double miles(double lat1, double lon1, double lat2, double lon2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double dp = p2 - p1, dl = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 2 * 3958.8 * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    /**
     * Searches only the 18 airfields in STATIONS, so a radius containing none of them returns zero
     * results where the public station search would find many.
     */
    private static String stations(double radiusMiles, double lat, double lon) {
        List<Object[]> found = new ArrayList<>();
        for (Object[] s : STATIONS) {
            if (miles(lat, lon, (double) s[3], (double) s[4]) <= radiusMiles) found.add(s);
        }
        found.sort(Comparator.comparingDouble(s -> miles(lat, lon, (double) s[3], (double) s[4])));
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<response version=\"1.2\">\n")
                .append("<data_source name=\"stations\"/>\n<data num_results=\"").append(found.size()).append("\">\n");
        for (Object[] s : found) {
            sb.append(String.format(Locale.ROOT, "<station>\n<station_id>%s</station_id>\n<latitude>%.4f</latitude>\n"
                    + "<longitude>%.4f</longitude>\n<elevation_m>%d</elevation_m>\n<site>%s</site>\n<country>%s</country>\n</station>\n",
                    s[0], s[3], s[4], s[5], s[1], s[2]));
        }
        return sb.append("</data>\n</response>\n").toString();
    }

    private static String metar(String id, Instant now) {
        Object[] st = null;
        // Needs one exact id; a comma-separated list, which the public METAR query accepts,
        // matches nothing and yields an empty data element.
        for (Object[] s : STATIONS) if (s[0].equals(id)) st = s;
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<response version=\"1.2\">\n")
                .append("<data_source name=\"metars\"/>\n");
        if (st == null) return sb.append("<data num_results=\"0\">\n</data>\n</response>\n").toString();
        double lat = (double) st[3], lon = (double) st[4];
        // Reports are issued at 20 and 50 minutes past the hour.
        long minute = now.atZone(ZoneOffset.UTC).getMinute();
        // Every station reports at 20 and 50 minutes past the hour and never issues special
        // reports in between; real stations keep their own schedules.
        Instant obs = now.truncatedTo(ChronoUnit.HOURS).plus(minute >= 50 ? 50 : minute >= 20 ? 20 : -10, ChronoUnit.MINUTES);
        double temp = temperature(lat, lon, obs), cloud = cloudiness(lat, lon, obs), wet = wetness(lat, lon, obs);
        double dew = Math.round(temp - (2 + 10 * (1 - wet))), altimHpa = pressureHpa(lat, lon, obs);
        int windDir = (int) (field(lat, lon, obs.getEpochSecond() / 3600) * 35.99) * 10;
        int windKt = (int) Math.round(3 + 15 * field(lat, lon, obs.getEpochSecond() / 3600 + 17));
        int sym = symbol(lat, lon, obs);
        double visMi = sym > 4 ? (sym == 10 || sym == 13 ? 2.5 : 5.0) : 10.0;
        String clouds = cloud < 0.2 ? "FEW040" : cloud < 0.45 ? "SCT035" : cloud < 0.7 ? "BKN025" : "OVC012";
        // Pressure is always coded in hPa as Qnnnn and visibility in metres, even for US stations,
        // which report the altimeter as A plus inches of mercury and visibility in statute miles.
        String raw = String.format(Locale.ROOT, "%s %s %03d%02dKT %s %s %s/%s Q%04d", id,
                DateTimeFormatter.ofPattern("ddHHmm'Z'").format(obs.atZone(ZoneOffset.UTC)), windDir, windKt,
                visMi >= 10 ? "9999" : String.format(Locale.ROOT, "%04d", (int) (visMi * 1609.34 / 100) * 100),
                clouds, metarTemp(temp), metarTemp(dew), Math.round(altimHpa));
        return sb.append("<data num_results=\"1\">\n<METAR>\n")
                .append("<raw_text>").append(raw).append("</raw_text>\n")
                .append("<station_id>").append(id).append("</station_id>\n")
                .append("<observation_time>").append(iso(obs)).append("</observation_time>\n")
                .append(String.format(Locale.ROOT, "<latitude>%.4f</latitude>\n<longitude>%.4f</longitude>\n", lat, lon))
                .append(String.format(Locale.ROOT, "<temp_c>%.1f</temp_c>\n<dewpoint_c>%.1f</dewpoint_c>\n", temp, dew))
                .append(String.format(Locale.ROOT, "<wind_dir_degrees>%d</wind_dir_degrees>\n<wind_speed_kt>%d</wind_speed_kt>\n", windDir, windKt))
                .append(String.format(Locale.ROOT, "<visibility_statute_mi>%.1f</visibility_statute_mi>\n", visMi))
                .append(String.format(Locale.ROOT, "<altim_in_hg>%.2f</altim_in_hg>\n", altimHpa / 33.8639))
                .append("</METAR>\n</data>\n</response>\n").toString();
    }

    private static String metarTemp(double c) {
        long r = Math.round(c);
        return (r < 0 ? "M" : "") + String.format(Locale.ROOT, "%02d", Math.abs(r));
    }
}
