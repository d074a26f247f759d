/*
 * Tests of how weather is loaded and condensed into rows. The first test walks the fallback chain
 * through the screen and through WeatherRepository.loadWeatherWithFallback, switching the shared
 * server's met.no and aviation parts off in turn. The other two each start their own local
 * HttpServer, point a system property at it and restore it in finally. Results come back as rows
 * of strings: row 0 holds the current temperature and code, rows 1 and 2 a forecast day's minimum,
 * maximum and code, and row 4 sunrise and sunset. Each fetch also saves what it returns into the
 * preferences.
 */
package com.rennenia.thermometer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;

import com.luckycatlabs.sunrisesunset.SunriseSunsetCalculator;
import com.rennenia.thermometer.activity.MainActivity;
import com.rennenia.thermometer.settings.SettingsStore;
import com.rennenia.thermometer.weather.NorwayWeatherService;
import com.rennenia.thermometer.weather.WeatherRepository;
import com.rennenia.thermometer.weather.WeatherSymbols;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

/** Job 3, weather for a named place: met.no, then aviation METARs, then the saved reading. */
public class WeatherTest extends AppTestBase {

    /**
     * The icon for a saved condition code is the first column of that code's row in
     * WeatherSymbols.iconTable.
     */
    private static int icon(String code) {
        return WeatherSymbols.iconTable[Integer.parseInt(code)][0];
    }

    @Test
    public void namedPlaceWeatherFallsBackFromMetNoToAviationToSavedToPlaceholders() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences p = SettingsStore.getPreferences(context);
        // London is a place the geocoder resolves, so the screen fetches from met.no.
        p.edit().putString("current_location", "London").putString("current_location_location", "London").commit();

        // met.no answers: the screen shows the reading, and everything shown is saved.
        MainActivity a = launchMain().get();
        // Waits for the sun times to be shown, which happens only after the fetch completes.
        waitFor(() -> text(a, R.id.main_sunrise).length() > 0);
        // The forecast request carries latitude and longitude cut to three decimals, joined by a
        // semicolon.
        assertTrue(server.requests().stream().anyMatch(r -> r.contains("classic?lat=51.507;lon=-0.127")));
        // saved_temp must be a whole number with °C; the message argument prints it if the pattern
        // fails.
        assertTrue(p.getString("saved_temp", ""), p.getString("saved_temp", "").matches("-?\\d+\u00B0C"));
        assertEquals(p.getString("saved_temp", ""), text(a, R.id.temperature_tv) + text(a, R.id.temperature_tv_unit));
        assertEquals(icon(p.getString("saved_code", "")),
                shadowOf(a.findViewById(R.id.main_conditions).getBackground()).getCreatedFromResId());
        assertEquals(p.getString("saved_forecast1_temp_min", "") + "/" + p.getString("saved_forecast1_temp_max", "") + "\u00B0",
                text(a, R.id.main_forecast_first_temp));
        assertEquals(p.getString("saved_forecast2_temp_min", "") + "/" + p.getString("saved_forecast2_temp_max", "") + "\u00B0",
                text(a, R.id.main_forecast_second_temp));
        assertTrue(text(a, R.id.main_forecast_first_temp).matches("-?\\d+/-?\\d+\u00B0"));
        assertTrue(text(a, R.id.main_sunrise).matches("\\d\\d:\\d\\d"));
        assertEquals(p.getString("saved_sunrise", ""), text(a, R.id.main_sunrise));
        assertEquals(p.getString("saved_sunset", ""), text(a, R.id.main_sunset));
        // The age of the saved reading is stored, for the 8-hour rule below.
        assertTrue(System.currentTimeMillis() - p.getLong("temp_age", 0) < 600_000);

        // met.no down: the METAR of the nearest airfield, with sunrise and sunset in the place's zone.
        server.setMetNoAvailable(false);
        // With met.no down, a direct Celsius ("c") request must ask the aviation service for
        // station EGLL.
        String[][] r = WeatherRepository.loadWeatherWithFallback(context, "London", "c", p, p.edit());
        assertTrue(server.requests().stream().anyMatch(q -> q.contains("stationString=EGLL")));
        assertTrue(r[0][0].matches("-?\\d+"));
        // Aviation gives only a temperature with code 0, so both forecast days are "-", "-", "0".
        assertEquals("0", r[0][1]);
        assertArrayEquals(new String[]{"-", "-", "0"}, r[1]);
        // The expected sunrise is computed for London's position in the Europe/London zone for
        // today, and it is saved as well.
        SunriseSunsetCalculator sun = new SunriseSunsetCalculator(
                new com.luckycatlabs.sunrisesunset.dto.Location(51.5074, -0.1278), TimeZone.getTimeZone("Europe/London"));
        assertEquals(sun.getOfficialSunriseForDate(Calendar.getInstance()), r[4][0]);
        assertEquals(r[4][0], p.getString("saved_sunrise", ""));

        // Both down: the saved reading while it is under 8 hours old, then placeholders.
        server.setAviationAvailable(false);
        // With both services down, a saved reading 7 hours old is still used: "15°C" gives 15 with
        // code 32.
        p.edit().putString("saved_temp", "15\u00B0C").putString("saved_code", "32").putString("saved_forecast1_temp_min", "10")
                .putLong("temp_age", System.currentTimeMillis() - 7 * 3600_000L).commit();
        r = WeatherRepository.loadWeatherWithFallback(context, "London", "c", p, p.edit());
        assertArrayEquals(new String[]{"15", "32"}, r[0]);
        // Fallback still returns five rows, with row 4 being the saved sun times.
        assertEquals(5, r.length);
        assertArrayEquals(new String[]{p.getString("saved_sunrise", ""), p.getString("saved_sunset", "")}, r[4]);
        // Asked in Fahrenheit, the saved 15°C becomes 59 (15 × 1.8 + 32), and the saved forecast
        // minimum of 10 becomes 50.
        r = WeatherRepository.loadWeatherWithFallback(context, "London", "f", p, p.edit());
        assertArrayEquals(new String[]{"59", "32"}, r[0]);
        assertEquals("50", r[1][0]);
        // A saved 59°F asked in Celsius converts back to 15.
        p.edit().putString("saved_temp", "59\u00B0F").commit();
        assertArrayEquals(new String[]{"15", "32"}, WeatherRepository.loadWeatherWithFallback(context, "London", "c", p, p.edit())[0]);
        // A place the geocoder cannot find, as when it is offline, still gets the saved reading.
        assertArrayEquals(new String[]{"15", "32"}, WeatherRepository.loadWeatherWithFallback(context, "Nowhere", "c", p, p.edit())[0]);
        // At 9 hours old the saved reading is too old: the current and forecast rows fall back to
        // the placeholders "-" and code 0.
        p.edit().putLong("temp_age", System.currentTimeMillis() - 9 * 3600_000L).commit();
        r = WeatherRepository.loadWeatherWithFallback(context, "London", "c", p, p.edit());
        assertArrayEquals(new String[]{"-", "0"}, r[0]);
        assertArrayEquals(new String[]{"-", "-", "0"}, r[1]);
        assertEquals(5, r.length);
        // With no age stored at all, the saved reading is not used either.
        p.edit().remove("temp_age").commit();
        assertArrayEquals(new String[]{"-", "0"}, WeatherRepository.loadWeatherWithFallback(context, "London", "c", p, p.edit())[0]);
    }

    @Test
    public void aviationSkipsAStationWithoutAMetar() throws Exception {
        // Two stations in indented XML: XNOM gets no METAR, and EGLL gets one at 7.0°C.
        String stations = "<response>\n  <data num_results=\"2\">\n    <Station>\n      <station_id>XNOM</station_id>\n"
                + "    </Station>\n    <Station>\n      <station_id>EGLL</station_id>\n    </Station>\n  </data>\n</response>\n";
        // Records, in order, the station ids asked for METARs; the list allows adds from the
        // server's handler threads.
        List<String> asked = new CopyOnWriteArrayList<>();
        // Port 0 lets the system choose a free port, which is read back below for the URL.
        HttpServer aviation = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        aviation.createContext("/", ex -> {
            String query = ex.getRequestURI().getQuery();
            // Pulls the stationString parameter out of the query; a query without it leaves the
            // whole query as id.
            String id = query.replaceAll(".*stationString=([^&]*).*", "$1");
            if (query.contains("dataSource=metars")) {
                asked.add(id);
            }
            // Station queries get the list, a METAR query for EGLL gets one reading, and any other
            // gets a response with no results.
            String body = query.contains("dataSource=stations") ? stations : id.equals("EGLL")
                    ? "<response><data num_results=\"1\"><METAR><station_id>EGLL</station_id><temp_c>7.0</temp_c></METAR></data></response>"
                    : "<response><data num_results=\"0\"></data></response>";
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, bytes.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(bytes);
            }
        });
        aviation.start();
        // The aviation base URL is read from this property; the finally block points it back at
        // the shared server.
        System.setProperty("weather.aviation.url", "http://127.0.0.1:" + aviation.getAddress().getPort());
        try {
            Context context = RuntimeEnvironment.getApplication();
            SharedPreferences p = SettingsStore.getPreferences(context);
            // Fetch by coordinates in Celsius: 7.0 is returned as "7" and saved with its unit.
            String[][] r = WeatherRepository.fetchAndSaveWeather(context, 51.5074, -0.1278, "c", p, p.edit());
            assertEquals("7", r[0][0]);
            assertEquals("7\u00B0C", p.getString("saved_temp", ""));
            // Only the listed stations are asked, not the indentation between them.
            assertEquals(Arrays.asList("XNOM", "EGLL"), asked);
        } finally {
            System.setProperty("weather.aviation.url", server.baseUrl());
            aviation.stop(0);
        }
    }

    /** One forecast step of met.no's classic format: an instant reading or a period's symbol. */
    private static String step(LocalDate day, int hour, String element) {
        // from and to are the same instant, for example hour 6 gives T06:00:00Z on that day.
        String from = day + "T" + String.format("%02d", hour) + ":00:00Z";
        return "<time datatype=\"forecast\" from=\"" + from + "\" to=\"" + from + "\">\n"
                + "<location latitude=\"5.6\" longitude=\"-0.2\">\n" + element + "\n</location></time>\n";
    }

    /**
     * An instant temperature in Celsius at that hour.
     */
    private static String temp(LocalDate day, int hour, String value) {
        return step(day, hour, "<temperature id=\"TTT\" unit=\"celsius\" value=\"" + value + "\"/>");
    }

    /**
     * A symbol number at that hour.
     */
    private static String symbol(LocalDate day, int hour, int number) {
        return step(day, hour, "<symbol id=\"s\" number=\"" + number + "\"/>");
    }

    @Test
    public void forecastIsCondensedIntoNowAndTwoDays() throws Exception {
        // Days are taken in UTC to match the Z times of the steps.
        LocalDate today = LocalDate.now(ZoneOffset.UTC), d1 = today.plusDays(1), d2 = today.plusDays(2);
        // Now: 12.4 at 23:00 with symbol 1. Tomorrow: 5.0, 4.0, 3.6 and 9.5, with symbol 9 three
        // times and 3 once. The day after: -1.4 and 2.4 with symbol 13. The 30 on the third day is
        // left out of both forecast days.
        String forecast = "<?xml version=\"1.0\"?>\n<weatherdata><product class=\"pointData\">\n"
                + temp(today, 23, "12.4") + symbol(today, 23, 1)
                + temp(d1, 0, "5.0") + temp(d1, 3, "4.0") + temp(d1, 6, "3.6") + symbol(d1, 6, 9) + temp(d1, 12, "9.5") + symbol(d1, 12, 9)
                + symbol(d1, 18, 9) + symbol(d1, 19, 3)
                + temp(d2, 6, "-1.4") + symbol(d2, 6, 13) + temp(d2, 12, "2.4") + symbol(d2, 12, 13)
                + symbol(d2, 18, 13) + temp(d2.plusDays(1), 12, "30") + "</product></weatherdata>";
        // Today's sun data: sunrise 06:02 and sunset 18:05 at offset +0000.
        String sun = "<?xml version=\"1.0\"?>\n<astrodata><location><time date=\"" + today + "\">"
                + "<sunrise time=\"" + today + "T06:02:00+0000\"/><sunset time=\"" + today + "T18:05:00+0000\"/>"
                + "</time></location></astrodata>";
        // A one-element array lets the handler lambda read a body the test swaps out later.
        String[] forecastBody = {forecast};
        HttpServer metNo = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        metNo.createContext("/", ex -> {
            // Paths containing "sunrise" get the sun data, and all others the forecast.
            byte[] body = (ex.getRequestURI().getPath().contains("sunrise") ? sun : forecastBody[0]).getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        });
        metNo.start();
        System.setProperty("weather.metno.url", "http://127.0.0.1:" + metNo.getAddress().getPort());
        try {
            Context context = RuntimeEnvironment.getApplication();
            SharedPreferences p = SettingsStore.getPreferences(context);
            NorwayWeatherService service = new NorwayWeatherService(context);
            String[][] c = service.fetchForecast(5.6037, -0.1870, "c", p.edit());
            // 12.4 rounds to 12, and symbol 1 gives code 32.
            assertArrayEquals(new String[]{"12", "32"}, c[0]);
            // Tomorrow's minimum 3.6 and maximum 9.5 round to 4 and 10; its code is 8.
            assertArrayEquals(new String[]{"4", "10", "8"}, c[1]);
            // -1.4 and 2.4 round to -1 and 2, with code 13.
            assertArrayEquals(new String[]{"-1", "2", "13"}, c[2]);
            assertArrayEquals(new String[]{"06:02", "18:05"}, c[4]);
            // The fetch also saves its result: saved_temp with °C, and the second day's maximum
            // and code.
            assertEquals("12\u00B0C", p.getString("saved_temp", ""));
            assertEquals("2", p.getString("saved_forecast2_temp_max", ""));
            assertEquals("13", p.getString("saved_forecast2_temp_code", ""));

            String[][] f = service.fetchForecast(5.6037, -0.1870, "f", p.edit());
            // In Fahrenheit 12.4°C is 54.32, shown as 54; 3.6 and 9.5 give 38.48 and 49.1, shown
            // as 38 and 49; -1.4 and 2.4 give 29.48 and 36.32, shown as 29 and 36.
            assertArrayEquals(new String[]{"54", "32"}, f[0]);
            assertEquals("38", f[1][0]);
            assertEquals("49", f[1][1]);
            assertEquals("29", f[2][0]);
            assertEquals("36", f[2][1]);
            assertEquals("54\u00B0F", p.getString("saved_temp", ""));

            // The other form of the Celsius unit saves Celsius too.
            assertArrayEquals(new String[]{"12", "32"}, service.fetchForecast(5.6037, -0.1870, "&u=c", p.edit())[0]);
            assertEquals("12\u00B0C", p.getString("saved_temp", ""));

            // In a device zone with a half-hour offset the sun times are the same, and the forecast
            // days are the device's: 20:00 UTC is 01:30 the next day there.
            TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
            // The default zone is now Kolkata, UTC+5:30, so 20:00 UTC on the day before k1 is
            // 01:30 on k1, while 20:00 UTC on k1 already falls on the day after.
            LocalDate k1 = LocalDate.now(ZoneId.of("Asia/Kolkata")).plusDays(1);
            forecastBody[0] = "<?xml version=\"1.0\"?>\n<weatherdata><product class=\"pointData\">\n"
                    + temp(k1.minusDays(1), 20, "30") + symbol(k1.minusDays(1), 20, 1) + temp(k1, 20, "-5") + "</product></weatherdata>";
            String[][] k = service.fetchForecast(5.6037, -0.1870, "c", p.edit());
            // Only the 30 lands on the first forecast day in that zone, as both minimum and
            // maximum, with code 32 from symbol 1; the -5 falls outside it.
            assertArrayEquals(new String[]{"30", "30", "32"}, k[1]);
            // The sun times are unchanged at 06:02 and 18:05 in the half-hour zone.
            assertArrayEquals(new String[]{"06:02", "18:05"}, k[4]);
        } finally {
            // Points the met.no URL back at the shared server before this local one stops.
            System.setProperty("weather.metno.url", server.baseUrl());
            metNo.stop(0);
        }
    }
}
