/*
 * Produces a five-row weather table by trying sources in order. It tries NorwayWeatherService
 * first, then the aviation METAR client through fetchAndSaveWeather, then the reading cached in
 * preferences if it is under eight hours old, and finally placeholders. fetchAndSaveWeather writes
 * that cache through the caller's editor, and loadSavedWeather reads it back. loadSavedWeather
 * converts between Celsius and Fahrenheit because saved_temp keeps the unit it was written in. The
 * rows are the current temperature and code, two forecast days (min, max, code), pressure (value,
 * unit, rising) and sunrise/sunset.
 */
package com.rennenia.thermometer.weather;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.util.Log;

import com.rennenia.thermometer.timezone.TimeZoneLookup;
import com.rennenia.thermometer.timezone.lookup.TimeZoneFinder;

import java.io.IOException;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParserException;

public class WeatherRepository {


  private static double toFahrenheit(double value) {
    // Celsius to Fahrenheit, e.g. 15 * 1.8 + 32 = 59.
    return value * 1.8 + 32;
  }

  /**
   * Fahrenheit to Celsius, e.g. (59 - 32) / 1.8 = 15.
   */
  private static double toCelsius(double value) {
    return (value - 32) / 1.8;
  }

  private static String formatTemperature(float degree) {
    // Rounds to the nearest whole degree, e.g. 21.6 gives "22". A rounded value of -999 or less,
    // or 999 or more, shows as "-".
    int value = (int) Math.round(degree);
    if (value > -999 && value < 999) {
      return value + "";
    } else {
      return "-";
    }
  }

  /**
   * A saved forecast value in the unit asked for; it was saved in the unit of saved_temp. A
   * missing or unparsable value is returned as it is.
   */
  private static String loadSavedForecast(SharedPreferences preferences, String key, String degrees) {
    String value = preferences.getString(key, "-");
    String saved = preferences.getString("saved_temp", "");
    try {
      // Converting only when the asked unit differs from saved_temp's avoids converting twice. For
      // example, a forecast value "21" with saved_temp "18°C", asked in "f", becomes "70" (69.8
      // rounded).
      if ((degrees.equals("&u=f") || degrees.equals("f")) && saved.endsWith("\u00B0C")) {
        return formatTemperature((float) toFahrenheit(Float.parseFloat(value)));
      } else if ((degrees.equals("&u=c") || degrees.equals("c")) && saved.endsWith("\u00B0F")) {
        return formatTemperature((float) toCelsius(Float.parseFloat(value)));
      }
    } catch (NumberFormatException e) {
    }
    return value;
  }

  private static String[][] loadSavedWeather(SharedPreferences preferences, String degrees) {
    String[][] arr;
    String tmp = "";
    String code = "";
    // A degrees value other than the four accepted forms leaves the temperature and code as empty
    // strings.
    if (degrees.equals("&u=c") || degrees.equals("c")) {
      // Stripping °C first leaves a Fahrenheit value still marked °F, which the next test detects.
      tmp = preferences.getString("saved_temp", "").replace("\u00B0C", "");
      if (tmp.endsWith("\u00B0F")) {
        // A reading saved in Fahrenheit is converted, e.g. "59°F" gives 15.
        tmp = formatTemperature((float) toCelsius(Float.parseFloat(tmp.replace("\u00B0F", ""))));
      }
      code = preferences.getString("saved_code", "");
    } else if (degrees.equals("&u=f") || degrees.equals("f")) {
      tmp = "-";

      try {
        // saved_temp carries the unit it was saved in, such as "21°C"; a Celsius value is
        // converted here, and a missing or unparsable value leaves "-".
        String saved = preferences.getString("saved_temp", "");
        tmp = saved.endsWith("\u00B0F") ? saved.replace("\u00B0F", "")
            : formatTemperature((float) toFahrenheit(Float.parseFloat(saved.replace("\u00B0C", ""))));
      } catch (Exception e) {
      }

      code = preferences.getString("saved_code", "");
    }
    // The same five rows as a fetch, from what the last fetch saved: current, two forecast days
    // in the unit asked for, pressure, and sunrise/sunset.
    arr = new String[][]{{tmp, code},
        {loadSavedForecast(preferences, "saved_forecast1_temp_min", degrees), loadSavedForecast(preferences, "saved_forecast1_temp_max", degrees), preferences.getString("saved_forecast1_temp_code", "0")},
        {loadSavedForecast(preferences, "saved_forecast2_temp_min", degrees), loadSavedForecast(preferences, "saved_forecast2_temp_max", degrees), preferences.getString("saved_forecast2_temp_code", "0")},
        {preferences.getString("saved_pressure", "0"), preferences.getString("saved_pressure_unit", ""), preferences.getString("saved_rising", "0")},
        {preferences.getString("saved_sunrise", "0"), preferences.getString("saved_sunset", "0")}};
    return arr;
  }


  /**
   * Geocoding runs only after the Norway service throws or returns null, and the first geocoder
   * match supplies the coordinates. An empty match list throws on get(0), which is caught so the
   * cache step still runs.
   */
  public static String[][] loadWeatherWithFallback(Context context, String address, String degrees, SharedPreferences settings, SharedPreferences.Editor editor) throws IOException, XmlPullParserException {
    String[][] arr = null;
    try {
      NorwayWeatherService weather = new NorwayWeatherService(context);
      arr = weather.fetchByLocationName(address, degrees, editor);
      // A null result is turned into an exception so it takes the same fallback path as a thrown
      // error.
      if (arr != null)
        Log.d("THERMO_", "Loaded from METNorway");
      else throw new Exception();
    } catch (Exception e) {
      e.printStackTrace();
      try {

        Geocoder gc = new Geocoder(context, Locale.getDefault());
        List<Address> result = gc.getFromLocationName(address, 1);
        arr = fetchAndSaveWeather(context, result.get(0).getLatitude(), result.get(0).getLongitude(), degrees, settings, editor);
        Log.d("THERMO_", "Loaded from Aviation");
      } catch (Exception e2) {
        e2.printStackTrace();
      }
      // Reached too when the geocoder fails, so the saved reading or the placeholders still come.
      if (arr == null) {

        // Cached weather is only used if it is less than 8 hours old; 8 * 3600 * 1000 ms is
        // 28,800,000 ms. With no saved age, the cache counts as too old.
        if (System.currentTimeMillis() - settings.getLong("temp_age", 0) < 8 * 3600 * 1000) {
          arr = loadSavedWeather(settings, degrees);
          Log.d("THERMO_", "Loaded from Preferences");
        } else {
          Log.d("THERMO_", "Weather too old");
          // The placeholders have the same row sizes as the other paths: two, three, three, three
          // and two entries.
          arr = new String[][]{
              {"-", "0"},
              {"-", "-", "0"},
              {"-", "-", "0"},
              {"0", "", "0"},
              {"0", "0"}
          };
        }
      }
    }

    return arr;
  }

  /**
   * Follows the same chain as loadWeatherWithFallback but without geocoding: when the Norway
   * service fails, the coordinates go straight to the aviation client.
   */
  public static String[][] loadWeatherForCoordinates(Context context, double latitude, double longitude, String degrees, SharedPreferences settings, SharedPreferences.Editor editor) throws IOException, XmlPullParserException {
    String[][] arr = null;
    try {
      NorwayWeatherService weather = new NorwayWeatherService(context);
      arr = weather.fetchForecast(latitude, longitude, degrees, editor);
      if (arr != null)
        Log.d("THERMO_", "Loaded from METNorway");
      else throw new Exception();
    } catch (Exception e) {
      e.printStackTrace();
      arr = fetchAndSaveWeather(context, latitude, longitude, degrees, settings, editor);
      Log.d("THERMO_", "Loaded from Aviation");
      if (arr == null) {

        if (System.currentTimeMillis() - settings.getLong("temp_age", 0) < 8 * 3600 * 1000) {
          arr = loadSavedWeather(settings, degrees);
          Log.d("THERMO_", "Loaded from Preferences");
        } else {
          Log.d("THERMO_", "Weather too old");
          arr = new String[][]{
              {"-", "0"},
              {"-", "-", "0"},
              {"-", "-", "0"},
              {"0", "", "0"},
              {"0", "0"}
          };
        }
      }

    }


    return arr;
  }

  public static String[][] fetchAndSaveWeather(Context context, double latitude, double longitude, String degrees, SharedPreferences preferences, SharedPreferences.Editor editor) {

    WeatherReading2 weather;

    // Any exception from the station lookup becomes null, so the caller falls back to the cache.
    try {
      weather =
          AviationWeatherClient.fetchCurrentWeather(UserAgentProvider.getUserAgent(context), latitude, longitude);
    } catch (Exception e) {
      return null;
    }

    // A temperature of -1000 or below is treated as no reading, and nothing is saved.
    if (weather != null && weather.getTemperature() > -1000) {
      TimeZone timeZone = TimeZoneLookup.getInstance(TimeZoneFinder.class).findTimeZone(latitude, longitude);
      com.luckycatlabs.sunrisesunset.dto.Location geoPoint = new com.luckycatlabs.sunrisesunset.dto.Location(latitude, longitude);
      com.luckycatlabs.sunrisesunset.SunriseSunsetCalculator sun = new com.luckycatlabs.sunrisesunset.SunriseSunsetCalculator(geoPoint, timeZone);
      String temp = "";
      // Only plain "c" and "f" are matched here. With "&u=c" or "&u=f", no temperature or age is
      // written and temp stays empty, yet the other cache keys below are still overwritten.
      if (degrees.equals("c")) {
        editor.putString("temp_c", "" + weather.getTemperature());
        editor.putString("code", "0");
        editor.putLong("temp_age", System.currentTimeMillis());
        // The cache keeps the truncated value with its unit, e.g. 21.7 is saved as "21°C", while
        // the returned temp is rounded to "22".
        editor.putString("saved_temp", "" + (int) (weather.getTemperature()) + "\u00B0C");
        temp = formatTemperature(weather.getTemperature());
      } else if (degrees.equals("f")) {
        editor.putString("temp_f", "" + weather.getTemperature());
        editor.putString("code", "0");
        editor.putLong("temp_age", System.currentTimeMillis());
        // The value is converted to Fahrenheit and truncated before formatting, e.g. 21.7°C is
        // 71.06°F and is saved as "71°F"; the returned value rounds to "71".
        editor.putString("saved_temp", formatTemperature((int) toFahrenheit(weather.getTemperature())) + "\u00B0F");
        temp = formatTemperature((float) toFahrenheit(weather.getTemperature()));
      }

      editor.putString("saved_code", "0");
      // A METAR reply has no forecast, so both forecast days are cleared to "-" instead of keeping
      // values from an earlier fetch.
      editor.putString("saved_forecast1_temp_min", "-");
      editor.putString("saved_forecast1_temp_max", "-");
      editor.putString("saved_forecast1_temp_code", "0");
      editor.putString("saved_forecast2_temp_min", "-");
      editor.putString("saved_forecast2_temp_max", "-");
      editor.putString("saved_forecast2_temp_code", "0");
      // Pressure is cached as 0 with no unit, while the returned row below carries the fetched hPa
      // value, or "-" when that value is not positive.
      editor.putString("saved_pressure", "" + 0);
      editor.putString("saved_pressure_unit", "");
      editor.putString("saved_rising", "" + 0);
      // Sunrise and sunset for today come from SunriseSunsetCalculator, in the time zone found for
      // the coordinates.
      editor.putString("saved_sunrise", sun.getOfficialSunriseForDate(Calendar.getInstance()));
      editor.putString("saved_sunset", sun.getOfficialSunsetForDate(Calendar.getInstance()));
      // commit goes through the caller's editor, so any other edits pending on it are saved too.
      editor.commit();
      String[][] arr = {
          {temp, "0"},
          {"-", "-", "0"},
          {"-", "-", "0"},
          {(weather.getPressure() > 0) ? "" + weather.getPressure() : "-", "", "0"},
          {sun.getOfficialSunriseForDate(Calendar.getInstance()), sun.getOfficialSunsetForDate(Calendar.getInstance())}
      };
      return arr;
    }
    return null;

  }
}
