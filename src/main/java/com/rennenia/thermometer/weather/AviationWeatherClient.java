/*
 * Gets a current surface weather reading for a coordinate from the aviation weather data server.
 * fetchCurrentWeather widens a station search over three radii. For each radius, fetchStationIds
 * lists nearby station ids, and fetchMetarForStation asks each station in turn for its latest
 * METAR, stopping at the first reply that has one. Replies are read whole into a string by
 * readStream and parsed with XmlPullParser. Network and parse failures are printed and turned into
 * null, so callers see only a reading or null.
 */
package com.rennenia.thermometer.weather;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class AviationWeatherClient {

    private static List<String> fetchStationIds(String userAgent, int distance, double latitude, double longitude) {
        // The base URL comes from the weather.aviation.url system property, falling back to the
        // public server. Locale.US keeps %d in ASCII digits, and the point is passed longitude
        // first, then latitude.
        String url = String.format(Locale.US, System.getProperty("weather.aviation.url", "https://aviationweather.gov") + "/adds/dataserver_current/httpparam?dataSource=stations&requestType=retrieve&format=xml&radialDistance=%d;%s,%s",
                distance, ("" + longitude).replaceAll(",", "."), ("" + latitude).replaceAll(",", "."));

        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setReadTimeout(20 * 1000); // milliseconds
            connection.setConnectTimeout(25 * 1000); // milliseconds
            connection.setRequestProperty("User-Agent", userAgent);
            connection.setRequestProperty("Accept", "*/*");
            connection.setRequestMethod("GET");
            // handle the response
            connection.connect();
            // Only a 200 reply whose body contains a station_id is parsed. Any other status, or a
            // body without station_id, yields null, as do the caught exceptions.
            int statusCode = connection.getResponseCode();
            if (statusCode == HttpURLConnection.HTTP_OK) {
                String stationsXml = readStream(connection.getInputStream());
                if (stationsXml.contains("station_id")) {
                    return parseStationIds(stationsXml);
                }
            }
        } catch (java.net.MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } finally {
            // Disconnecting in finally releases the connection on every path, including the early
            // return.
            if (connection != null) connection.disconnect();
        }

        return null;
    }

    /**
     * Gets the current weather reading from the first nearby station that reports one
     */
    public static WeatherReading2 fetchCurrentWeather(String userAgent, double latitude, double longitude) {

        WeatherReading2 reading = null;

        // These are the search radii passed as radialDistance, tried smallest first so that nearer
        // stations are asked before farther ones. A station returned at more than one radius is
        // asked again each time.
        int intervals[] = {10, 50, 100};

        for (int i = 0; i < intervals.length; i++) {
            List<String> stations = fetchStationIds(userAgent, intervals[i], latitude, longitude);

            // A null list, from a failed search or one with no stations, moves on to the next
            // radius.
            if (null != stations) {
                for (String stationId : stations) {

                    reading = fetchMetarForStation(userAgent, stationId);
                    if (null != reading) {
                        return reading;
                    }

                }
            }
        }
        // Null here when no radius gave a station or no station had a METAR.
        return reading;
    }

    private static WeatherReading2 fetchMetarForStation(String userAgent, String stationId) {
        WeatherReading2 reading = null;

        int timeFrame = 3; // last 3 hours

        // MostRecent=true with hoursBeforeNow=3 asks for the single latest METAR within the last
        // three hours, so an older report counts as none.
        String url = String.format(Locale.US, System.getProperty("weather.aviation.url", "https://aviationweather.gov") + "/adds/dataserver_current/httpparam?dataSource=metars&requestType=retrieve&format=xml&stationString=%s&hoursBeforeNow=%d&MostRecent=true",
                stationId, timeFrame);

        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setReadTimeout(20 * 1000); // milliseconds
            connection.setConnectTimeout(25 * 1000); // milliseconds
            connection.setRequestProperty("User-Agent", userAgent);
            connection.setRequestProperty("Accept", "*/*");
            connection.setRequestMethod("GET");
            // handle the response
            connection.connect();
            // A non-200 status leaves reading null, so the caller moves on to the next station.
            int statusCode = connection.getResponseCode();
            if (statusCode == HttpURLConnection.HTTP_OK) {
                String metarXml = readStream(connection.getInputStream());
                // A reply without a METAR gives no reading, so the next station is tried.
                if (!metarXml.contains("<METAR")) {
                    return null;
                }
                // Once a METAR is present a reading is returned, even if every field below fails;
                // failed fields keep whatever WeatherReading2 starts with.
                reading = new WeatherReading2();

                // Each field is parsed on its own. A missing tag makes extractXmlValue return
                // null, parseFloat then throws, and the empty catch swallows it, so only that
                // field stays unset.
                if (metarXml.contains("altim_in_hg")) {
                    try {
                        // Altimeter inches of mercury become hPa, e.g. 29.92 * 33.8638 is about
                        // 1013.2.
                        reading.setPressure(Float.parseFloat((extractXmlValue(metarXml, "altim_in_hg"))) * 33.8638f /*hPa in 1 inHg*/);
                    } catch (Exception e) {

                    }
                }

                if (metarXml.contains("visibility_statute_mi")) {
                    // statute miles to kilometres
                    try {
                        // Visibility in statute miles becomes kilometres, e.g. 10 mi is about
                        // 16.09 km.
                        reading.setVisibility(Float.parseFloat(extractXmlValue(metarXml, "visibility_statute_mi")) * 1.60934f);
                    } catch (Exception e) {

                    }
                }

                if (metarXml.contains("temp_c")) {
                    try {
                        // The air temperature in Celsius, which callers read as the current
                        // temperature.
                        reading.setTemperature(Float.parseFloat(extractXmlValue(metarXml, "temp_c")));
                    } catch (Exception e) {

                    }
                }

                if (metarXml.contains("wind_speed_kt")) {
                    try {
                        // Knots to km/h, e.g. 10 kt is 18.52 km/h.
                        reading.setWindSpeed(Float.parseFloat(extractXmlValue(metarXml, "wind_speed_kt")) * 1.852f /*kmh in 1 kt*/);
                    } catch (Exception e) {

                    }
                }

                if (metarXml.contains("dewpoint_c")) {
                    try {
                        // The dewpoint in Celsius has a field of its own.
                        reading.setDewpoint(Float.parseFloat(extractXmlValue(metarXml, "dewpoint_c")));
                    } catch (Exception e) {

                    }
                }
            }
        } catch (java.net.MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (connection != null) connection.disconnect();
        }

        return reading;
    }

    private static String readStream(InputStream inputStream) throws IOException {
        // Lines are joined without their line breaks, and the bytes are decoded with the platform
        // default charset.
        BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
        StringBuilder sb = new StringBuilder();
        String inr = "";
        while ((inr = br.readLine()) != null) {
            sb.append(inr);
        }

        return sb.toString();
    }

    // parsing

    private static String extractXmlValue(String xml, String xmlNode) throws IOException, XmlPullParserException {
        // Parses the whole document anew on each call, so a METAR reply is parsed once per field
        // read. It returns the first text seen while the most recent start tag matches xmlNode
        // ignoring case, or null if there is none.
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XmlPullParser xpp = factory.newPullParser();
        xpp.setInput(new StringReader(xml));
        String currentTag = "";
        int eventType = xpp.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_DOCUMENT) {
            } else if (eventType == XmlPullParser.START_TAG) {
                currentTag = xpp.getName();
            } else if (eventType == XmlPullParser.END_TAG) {

            } else if (eventType == XmlPullParser.TEXT) {

                if (currentTag.equalsIgnoreCase(xmlNode)) {
                    return xpp.getText();
                }

            }
            eventType = xpp.next();
        }

        return null;
    }

    private static List<String> parseStationIds(String xml) throws IOException, XmlPullParserException {
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XmlPullParser xpp = factory.newPullParser();
        xpp.setInput(new StringReader(xml));
        String currentTag = "";
        int eventType = xpp.getEventType();
        // Collects every station_id text in document order, keeping duplicates; a document with
        // none gives an empty list, not null.
        List<String> results = new ArrayList<String>();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_DOCUMENT) {
            } else if (eventType == XmlPullParser.START_TAG) {
                currentTag = xpp.getName();
            } else if (eventType == XmlPullParser.END_TAG) {
                // Text after an end tag, such as indentation, belongs to no station_id.
                currentTag = "";
            } else if (eventType == XmlPullParser.TEXT) {

                if (currentTag.equalsIgnoreCase("station_id")) {
                    results.add(xpp.getText());
                }

            }
            eventType = xpp.next();
        }

        return results;
    }


}
