/*
 * Fetches a met.no location forecast and a sunrise/sunset document for a coordinate or a place
 * name, reduces them to current conditions plus two daily forecasts, and saves the result in
 * shared preferences. fetchByLocationName geocodes a name and hands its first match to
 * fetchForecast, which builds both request URLs, downloads each through downloadXml and passes the
 * two DOM documents to parseAndSaveForecast. That method writes its keys and commits through the
 * caller's editor, then returns a five-row string table. fetchForecast then adds the unit-specific
 * temperature, condition and timestamp and commits again. Exceptions caught along the way surface
 * as a null return.
 */
package com.rennenia.thermometer.weather;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.util.Log;

import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class NorwayWeatherService {

    /**
     * Used only for the User-Agent header and for the Geocoder.
     */
    private final Context context;

    public NorwayWeatherService(Context context) {
        this.context = context;
    }

    /**
     * Celsius to Fahrenheit; for example, 20 gives 68.
     */
    private double toFahrenheit(double celsius) {
        return celsius * 1.8 + 32;
    }

    /**
     * Zero-pads values 0 to 9 to two characters, so hour 7 and minute 5 render as "07:05"; larger
     * values are returned unchanged.
     */
    private String twoDigits(int n) {
        if (n > 9) return n + "";
        else return "0" + n;
    }

    /**
     * Sorts the caller's list in place and returns the value with the longest run. On a tie the
     * smaller value wins, because only a strictly longer run replaces ret. Example: [3, 1, 3, 2]
     * sorts to [1, 2, 3, 3]; the runs of 1 and 2 have length 1, the run of 3 reaches 2 and is
     * compared after the loop, so 3 is returned. Null or empty input returns 0.
     */
    private int mostFrequent(ArrayList<Integer> arr) {
        if (arr == null || arr.size() == 0) {
            return 0;
        }
        Collections.sort(arr);
        int max = 1;
        int curMax = 1;
        int ret = arr.get(0);
        int curVal = arr.get(0);
        for (int i = 1; i < arr.size(); i++) {
            if (arr.get(i) == curVal) {
                curMax++;
            } else {
                if (curMax > max) {
                    max = curMax;
                    ret = arr.get(i - 1);
                }
                curMax = 1;
                curVal = arr.get(i);
            }
        }
        // The last run never meets a differing value inside the loop, so it is compared here.
        if (curMax > max) {
            max = curMax;
            ret = arr.get(arr.size() - 1);
        }
        return ret;
    }

    /**
     * Rounds to the nearest integer and returns "-" when the result is -999 or below, or 999 or
     * above. The 1000 and -999 seeds used for days without readings therefore print as "-", and so
     * do their Fahrenheit conversions. Example: 21.6 gives "22", and 1000 gives "-".
     */
    private String round2str(float x) {
        int a = Math.round(x);
        if (a > -999 && a < 999) return a + "";
        else return "-";
    }

    /**
     * Builds the saved weather from the forecast document doc and the sun document docSun, with u
     * selecting the unit and offset the hour shift applied to sun times. Every key is written to
     * edit and committed before the table is returned. A failure while reading doc returns null
     * before any key is written.
     */
    private String[][] parseAndSaveForecast(Document doc, Document docSun, SharedPreferences.Editor edit, String u, int offset) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        // The forecast times are UTC; the days below are the device's own.
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        SimpleDateFormat formatterLocalSun = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ");
        // yyyyMMdd keys let an entry's time be matched to a day by plain string equality.
        SimpleDateFormat formatDayOnly = new SimpleDateFormat("yyyyMMdd");
        // These stay "0" when docSun is null, has no location, or a time fails to parse, since the
        // catch below only logs.
        String sunrise = "0";
        String sunset = "0";
        // The sun times are read on the UTC clock, the one the sun request asks for.
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        try {
            NodeList children = docSun.getElementsByTagName("location").item(0).getChildNodes();
            for (int i = 0; i < children.getLength(); i++) {
                if (children.item(i).getNodeName().equals("time")) {
                    NodeList c = children.item(i).getChildNodes();
                    for (int ii = 0; ii < c.getLength(); ii++) {
                        if (c.item(ii).getNodeName().equals("sunrise")) {
                            Date date = formatterLocalSun.parse(c.item(ii).getAttributes().getNamedItem("time").getNodeValue());
                            if (date != null) {
                                // Shifts the parsed time by the longitude-based hour offset;
                                // Calendar.add rolls over into neighbouring days as needed.
                                utc.setTime(date);
                                utc.add(Calendar.HOUR_OF_DAY, offset);
                            }
                            // Example: with offset 1, a parsed instant of 04:30 UTC gives "05:30".
                            sunrise = "" + twoDigits(utc.get(Calendar.HOUR_OF_DAY)) + ":" + twoDigits(utc.get(Calendar.MINUTE));
                        }
                        if (c.item(ii).getNodeName().equals("sunset")) {
                            Date date = formatterLocalSun.parse(c.item(ii).getAttributes().getNamedItem("time").getNodeValue());
                            if (date != null) {
                                utc.setTime(date);
                                utc.add(Calendar.HOUR_OF_DAY, offset);
                            }
                            sunset = twoDigits(utc.get(Calendar.HOUR_OF_DAY)) + ":" + twoDigits(utc.get(Calendar.MINUTE));
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        ArrayList<ForecastEntry> data = new ArrayList<>();
        try {
            // Each child of the first product element that has attributes becomes one entry, with
            // its from time parsed as a UTC instant. Text nodes between elements return null
            // attributes and are skipped.
            NodeList products = doc.getElementsByTagName("product").item(0).getChildNodes();
            for (int i = 0; i < products.getLength(); i++) {
                Node item = products.item(i);
                NamedNodeMap attrs = item.getAttributes();
                ForecastEntry entry = new ForecastEntry();
                if (attrs != null && attrs.getLength() > 0) {
                    entry.time = formatter.parse(attrs.getNamedItem("from").getNodeValue());
                    formatter.parse(attrs.getNamedItem("to").getNodeValue());
                    if (item.getNodeType() == Node.ELEMENT_NODE) {
                        Element element = (Element) item;
                        // Reads only the first location under this time element: temperature goes
                        // to details.temperature and the symbol number goes to details.code.
                        NodeList children = element.getElementsByTagName("location").item(0).getChildNodes();
                        entry.details = new WeatherReading();
                        for (int x = 1; x < children.getLength(); x++) {
                            Node child = children.item(x);
                            if (child.getNodeType() == Node.ELEMENT_NODE) {
                                NamedNodeMap cAttrs = children.item(x).getAttributes();
                                if (children.item(x).getNodeName().equals("temperature")) {
                                    entry.details.temperature = Float.parseFloat(cAttrs.getNamedItem("value").getNodeValue());
                                } else if (children.item(x).getNodeName().equals("minTemperature")) {
                                    Float.parseFloat(cAttrs.getNamedItem("value").getNodeValue());
                                } else if (children.item(x).getNodeName().equals("maxTemperature")) {
                                    Float.parseFloat(cAttrs.getNamedItem("value").getNodeValue());
                                } else if (children.item(x).getNodeName().equals("symbol")) {
                                    entry.details.code = Integer.parseInt(cAttrs.getNamedItem("number").getNodeValue());
                                }
                            }
                        }
                    }
                    data.add(entry);
                }
            }
        } catch (Exception ex) {
            // A missing product or attribute, or a malformed number, lands here; fetchForecast
            // then fails on out[0][0] and returns null as well.
            ex.printStackTrace();
            Log.d("NorwayService", ex.getMessage());
            return null;
        }
        String currentTemp;
        String currentCondition;
        // The current temperature comes from the first entry and the condition from the second
        // entry's symbol. With fewer than two entries, data.get throws, and that exception
        // propagates to fetchForecast's catch.
        currentTemp = round2str(data.get(0).details.temperature);
        currentCondition = WeatherSymbols.translateSymbol(data.get(1).details.code) + "";
        Date date = new Date();
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        // The day keys are tomorrow and the day after in local time, with Calendar.add rolling
        // over month ends. Entries for today or for later days match neither branch below.
        c.add(Calendar.DATE, 1);
        String day1 = formatDayOnly.format(c.getTime());
        c.add(Calendar.DATE, 1);
        String day2 = formatDayOnly.format(c.getTime());
        // Min seeds start high and max seeds start low so the first reading replaces both; a day
        // with no readings keeps them and prints as "-".
        float forecast1_min = 1000, forecast1_max = -999, forecast2_min = 1000, forecast2_max = -999;
        ArrayList<Integer> day1codes = new ArrayList<>();
        ArrayList<Integer> day2codes = new ArrayList<>();
        // Entries without a symbol keep code 0 and are left out of the day's most frequent code.
        for (ForecastEntry ent : data) {
            if (formatDayOnly.format(ent.time).equals(day1)) {
                if (ent.details.code != 0) day1codes.add(ent.details.code);
                if (ent.details.temperature != -999) {
                    forecast1_min = Math.min(ent.details.temperature, forecast1_min);
                    forecast1_max = Math.max(ent.details.temperature, forecast1_max);
                }
            } else if (formatDayOnly.format(ent.time).equals(day2)) {
                if (ent.details.code != 0) day2codes.add(ent.details.code);
                if (ent.details.temperature != -999) {
                    forecast2_min = Math.min(ent.details.temperature, forecast2_min);
                    forecast2_max = Math.max(ent.details.temperature, forecast2_max);
                }
            }
        }
        // Celsius for either form of the unit, "c" or "&u=c"; any other value takes the
        // Fahrenheit branch.
        if (u.equals("c") || u.equals("&u=c")) {
            edit.putString("saved_temp", currentTemp + "°C");
        } else {
            edit.putString("saved_temp", round2str((float) toFahrenheit(data.get(0).details.temperature)) + "°F");
            // The (int) cast truncates toward zero after conversion, so round2str later sees whole
            // numbers; for example, 21.7 gives 71.06, which becomes 71.
            forecast1_min = (int) toFahrenheit(forecast1_min);
            forecast1_max = (int) toFahrenheit(forecast1_max);
            forecast2_min = (int) toFahrenheit(forecast2_min);
            forecast2_max = (int) toFahrenheit(forecast2_max);
            currentTemp = round2str((float) toFahrenheit(data.get(0).details.temperature));
        }

        // An empty code list makes mostFrequent return 0, and translateSymbol maps that through
        // its default to 0.
        int forecast1_code = WeatherSymbols.translateSymbol(mostFrequent(day1codes));
        int forecast2_code = WeatherSymbols.translateSymbol(mostFrequent(day2codes));
        edit.putString("saved_code", currentCondition);
        edit.putString("saved_forecast1_temp_min", round2str(forecast1_min));
        edit.putString("saved_forecast1_temp_max", round2str(forecast1_max));
        edit.putString("saved_forecast1_temp_code", "" + forecast1_code);
        edit.putString("saved_forecast2_temp_min", round2str(forecast2_min));
        edit.putString("saved_forecast2_temp_max", round2str(forecast2_max));
        edit.putString("saved_forecast2_temp_code", "" + forecast2_code);
        // The pressure, pressure unit and rising keys receive these fixed values, the same ones
        // held in the fourth row of the returned table.
        edit.putString("saved_pressure", "0");
        edit.putString("saved_pressure_unit", "");
        edit.putString("saved_rising", "0");
        edit.putString("saved_sunrise", sunrise);
        edit.putString("saved_sunset", sunset);
        // commit writes synchronously, so the keys are stored before the table returns.
        edit.commit();
        // Row order: current temperature and condition, tomorrow's min, max and code, the next
        // day's min, max and code, the pressure values, then sunrise and sunset. fetchForecast
        // indexes by these positions.
        return new String[][]{new String[]{currentTemp, currentCondition}, new String[]{round2str(forecast1_min), round2str(forecast1_max), forecast1_code + ""},
                new String[]{round2str(forecast2_min), round2str(forecast2_max), forecast2_code + ""}, new String[]{"0", "", "0"}, new String[]{sunrise, sunset}};
    }

    /**
     * Truncates toward zero to the given number of decimals instead of rounding. For example,
     * 59.91378 with 3 gives 59 + 913/1000 = 59.913, and -10.7568 gives -10 + (-756)/1000 =
     * -10.756.
     */
    private double roundTo(double value, int decimals) {
        double pow = Math.pow(10.0d, decimals);
        int a = (int) value;
        return a + (int) ((value - a) * pow) / pow;
    }

    /**
     * Fetches url and parses the whole body as XML. It returns null on any exception, such as a
     * timeout, an HTTP error status raised by getInputStream, or an empty body that the parser
     * rejects.
     */
    public Document downloadXml(String url) {
        Document doc = null;
        try {
            URLConnection connection = new URL(url).openConnection();
            // Connecting and reading each time out after 25 seconds. Network access like this
            // throws on Android's main thread, so this must be called off it.
            connection.setConnectTimeout(25000);
            connection.setReadTimeout(25000);
            connection.setRequestProperty("User-Agent", UserAgentProvider.getUserAgent(context));
            connection.setRequestProperty("Accept", "*/*");
            InputStream in = connection.getInputStream();
            String xml = "";
            // The \A delimiter matches only at the start of input, so next() returns the entire
            // stream as one token; an empty stream leaves xml empty.
            Scanner s = new Scanner(in).useDelimiter("\\A");
            xml = s.hasNext() ? s.next() : "";
            s.close();
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // Refuse DOCTYPE declarations where the parser supports it
            try {
                dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException ignored) {
            }
            dbf.setExpandEntityReferences(false);
            DocumentBuilder db = dbf.newDocumentBuilder();
            InputSource is = new InputSource();
            // The Scanner already decoded the bytes with the platform default charset, so parsing
            // from a reader doesn't use the encoding declared in the XML.
            is.setCharacterStream(new StringReader(xml));
            doc = db.parse(is);
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
        return doc;
    }

    public String[][] fetchByLocationName(String locationName, String units, SharedPreferences.Editor edit) {
        try {
            // If geocoding fails or finds nothing, null is returned, so the caller's fallbacks run.
            Geocoder coder = new Geocoder(context, Locale.getDefault());
            List<Address> addresses = coder.getFromLocationName(locationName, 1);
            // The single match's coordinates go to fetchForecast, with units and edit passed on
            // unchanged.
            return fetchForecast(addresses.get(0).getLatitude(), addresses.get(0).getLongitude(), units, edit);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    public String[][] fetchForecast(double lat, double lon, String units, SharedPreferences.Editor edit) {
        // day0 is the local date in yyyy-MM-dd form and is sent as the sun request's date
        // parameter.
        SimpleDateFormat formatDayOnly = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        Calendar c = Calendar.getInstance();
        String day0 = formatDayOnly.format(c.getTime());
        // Rough hour offset derived from the longitude
        int offset = (int) Math.round(lon * 24.0 / 360.0);
        // Both coordinates are truncated to three decimals before they go into the two URLs.
        lat = roundTo(lat, 3);
        lon = roundTo(lon, 3);
        // Both requests share a base URL that the weather.metno.url system property can override.
        String url = System.getProperty("weather.metno.url", "https://api.met.no") + "/weatherapi/locationforecast/2.0/classic?lat=" + lat + ";lon=" + lon;
        String urlSun = System.getProperty("weather.metno.url", "https://api.met.no") + "/weatherapi/sunrise/2.0/?lat=" + lat + "&lon=" + lon + "&date=" + day0 + "&offset=00:00";
        Log.d("NorwayService", "parseGps: " + url);
        try {
            // The downloads run one after the other. A null docSun only leaves sunrise and sunset
            // at "0", while a null doc makes the parse return null.
            Document doc = downloadXml(url);
            Document docSun = downloadXml(urlSun);
            String[][] out = parseAndSaveForecast(doc, docSun, edit, units, offset);
            // A null table from parseAndSaveForecast makes this index throw, and the catch below
            // turns that into a null return.
            String t = out[0][0];
            String c1 = out[0][1];
            // The age of the saved weather, which the fallback reads, is stored for either form of
            // the unit.
            if (units.equals("&u=c") || units.equals("c")) {
                edit.putString("temp_c", t);
                edit.putString("code", c1);
                edit.putLong("temp_age", System.currentTimeMillis());
            } else if (units.equals("&u=f") || units.equals("f")) {
                edit.putString("temp_f", t);
                edit.putString("code", c1);
                edit.putLong("temp_age", System.currentTimeMillis());
            }
            // This second commit adds the keys above to those that parseAndSaveForecast already
            // committed.
            edit.commit();
            return out;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }
}
