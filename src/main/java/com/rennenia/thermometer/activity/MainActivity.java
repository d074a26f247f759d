/*
 * Runs the main weather screen. It restores the last reading saved in the "settings" preferences,
 * then starts a new fetch by place name, by stored coordinates or by a live GPS fix, depending on
 * the location mode. It fills the temperature, two-day forecast, pressure and sun-time views from
 * that data. The background tasks return a String[][] whose rows hold the current reading, two
 * forecasts, pressure data and sun times; their onPostExecute fills the views, redraws the
 * home-screen widget and refreshes the notification. GPS fixes arrive through a broadcast receiver
 * that is registered on demand, and a typed place name goes through the platform geocoder. Several
 * paths rewrite the flags location_by_user, location_by_gps and location_follow, and these flags
 * decide whether an incoming GPS broadcast is applied.
 */
package com.rennenia.thermometer.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import com.rennenia.applib.activity.BaseActivity;
import com.rennenia.thermometer.AddressListAdapter;
import com.rennenia.thermometer.R;
import com.rennenia.thermometer.ThermometerAppWidgetProvider;
import com.rennenia.thermometer.dialog.DialogFactory;
import com.rennenia.thermometer.service.CurrentLocation;
import com.rennenia.thermometer.service.NotificationService;
import com.rennenia.thermometer.settings.DateFormatter;
import com.rennenia.thermometer.settings.SettingsStore;
import com.rennenia.thermometer.settings.TemperatureUnitLoader;
import com.rennenia.thermometer.settings.TemperatureUnitLoader.LocationMode;
import com.rennenia.thermometer.settings.TemperatureUnitLoader.TemperatureUnit;
import com.rennenia.thermometer.settings.WeatherNotifier;
import com.rennenia.thermometer.weather.WeatherRepository;
import com.rennenia.thermometer.weather.WeatherSymbols;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.analytics.FirebaseAnalytics;
import common.lib.applib.util.AnalyticsTracker;
import common.lib.applib.util.AppUtils;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.xmlpull.v1.XmlPullParserException;

/**
 * The main activity of the application. <br><br>
 * <p/>
 * Displays temperature and other information about weather in area specified
 * by user directly as a string or by choosing required geographical coordinates
 * provided by {@link android.location.Geocoder} from list.
 *
 * @see BaseActivity
 */
public class MainActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Menu buttons revealed and hidden together by AnimationHelper when the about button is
     * toggled; exaButton opens the about dialog.
     */
    private Button exaButton;
    private Button likeButton;
    private Button shareButton;
    private Button otherAppsButton;
    private Button aboutButton;
    private Button settingsButton;
    /**
     * The most recent location dialog. The geocoding path dismisses it, and the GPS button in the
     * dialog dismisses it too.
     */
    private Dialog locationDialog;
    private TextView localizationText;
    private TextView dateText;
    private TextView dayText;
    private TextView temperatureText;
    private TextView temperatureUnitText;
    private Button localizationButton;
    private TextView forecastFirstDay;
    private ImageView forecastFirstImage;
    private TextView forecastFirstTemp;
    private TextView forecastSecondDay;
    private ImageView forecastSecondImage;
    private TextView forecastSecondTemp;
    private LinearLayout temperatureLayout;
    private LinearLayout buttonsLayout;
    private LinearLayout forecastLayout;
    private LinearLayout conditionsLayout;
    private LinearLayout dateLayout;
    /**
     * True while the slide-out button row is shown; the about button toggles it, and a location
     * update resets it to false after collapsing the row.
     */
    private boolean aboutExpanded = false;
    private LinearLayout unknownLayout;
    private TextView unknownText;
    private Button removeAdsButton;
    private Button widgetInfoButton;
    private ImageView conditionsImage;
    /**
     * Geocoder matches kept for the picker dialog. Its item listener reads this list by position,
     * so it must be set before showLocationPicker is called.
     */
    private List<Address> locationResults;
    private ImageView thermometerImage;
    private RelativeLayout backgroundLayout;
    private LinearLayout progressLayout;
    /**
     * Set to true after the first successful weather result from either fetch task; nothing in
     * this class resets it.
     */
    private boolean locationLoaded;
    private TextView sunriseText;
    private TextView sunsetText;
    private TextView pressureTitle;
    private ImageView pressureIcon;
    private TextView pressureValue;
    private LinearLayout slideLayout;
    /**
     * Keeps the status-bar help screen to one launch per activity instance, however often onResume
     * runs.
     */
    private boolean statusBarShown = false;
    /**
     * Guards against registering the GPS receiver twice; onDestroy clears it when it unregisters.
     */
    private boolean gpsReceiverRegistered = false;
    private BroadcastReceiver gpsReceiver;
    /**
     * Last values taken from a GPS broadcast. The city-level names are tried in order city,
     * subAdmin, admin, country when the shown place name is chosen.
     */
    private double latitude;
    private double longitude;
    private String city;
    private String subAdmin;
    private String admin;
    private String country;
    /**
     * Last place name taken from a GPS broadcast. It is written again unchanged when a broadcast
     * carries no name at all.
     */
    private String currentLocationName;
    private Dialog loadingDialog;

    /**
     * Linear conversion; for example 20 °C gives 20 * 1.8 + 32 = 68 °F. Callers cast the result to
     * int, which truncates toward zero.
     */
    private double toFahrenheit(double celsius) {
        return celsius * 1.8 + 32;
    }

    /**
     * Redraws every instance of the home-screen widget from one reading. The temperature string
     * carries its unit as the last two characters, for example "21°C", which is split into "21"
     * and "°C". The condition is a numeric code looked up in WeatherSymbols.iconTable.
     */
    @SuppressWarnings("deprecation")
    private void updateWidget(String temperature, String condition) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
        RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.thermometer_appwidget);
        ComponentName thermometerWidget = new ComponentName(this, ThermometerAppWidgetProvider.class);

        if (temperature.substring(temperature.length() - 2).equals("\u00B0C")) {
            remoteViews.setTextViewText(R.id.widget_temp_unit, "\u00B0C");
        } else {
            remoteViews.setTextViewText(R.id.widget_temp_unit, "\u00B0F");
        }
        // Drops the two-character unit suffix, so "21°C" shows as "21"; a string shorter than two
        // characters throws, and the callers catch that.
        remoteViews.setTextViewText(R.id.widget_temp_tv, temperature.substring(0, temperature.length() - 2));
        // The widget background uses the full string with its suffix, so getWidgetBackground can
        // tell Celsius from Fahrenheit bounds.
        remoteViews.setImageViewResource(R.id.widget_background, getWidgetBackground(temperature));

        //set main image
        int code = 5000;
        try {
            code = Integer.parseInt(condition);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        // Each iconTable row pairs a drawable in column 0 with a condition code in column 1. The
        // loop does not stop early, so the last matching row wins.
        for (int i = 0; i < WeatherSymbols.iconTable.length; i++) {
            if (code == WeatherSymbols.iconTable[i][1]) {
                remoteViews.setImageViewResource(R.id.widget_conditions, WeatherSymbols.iconTable[i][0]);
            }
        }

        //click widget listener
        for (int widgetId : appWidgetManager.getAppWidgetIds(thermometerWidget)) {
            Intent launchIntent = new Intent(this, MainActivity.class);
            PendingIntent pendingIntent = null;
            // From Android M on, the PendingIntent is created with FLAG_IMMUTABLE; older releases
            // get no flags.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                pendingIntent = PendingIntent.getActivity(getApplicationContext(), widgetId, launchIntent, PendingIntent.FLAG_IMMUTABLE);
            }else{
                pendingIntent = PendingIntent.getActivity(getApplicationContext(), widgetId, launchIntent, 0);
            }
            remoteViews.setOnClickPendingIntent(R.id.widget_click_area, pendingIntent);
        }
        // Instruct the widget manager to update the widget
        appWidgetManager.updateAppWidget(thermometerWidget, remoteViews);
    }

    /**
     * Returns false when there is no active network as well as when the active one is not
     * connected.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && (activeNetworkInfo.isConnected());
    }

    /**
     * Only the GPS provider is checked; network-based location does not count.
     */
    private boolean isGpsEnabled() {
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Shows the rate dialog once, when a location is set and more than 20 hours
     * have passed since the first launch of the app.
     *
     * @return 'true' if the rate dialog was shown, 'false' otherwise.
     */
    @SuppressLint("ApplySharedPref")
    private boolean showRateDialogIfDue() {
        // The rate prompt needs all of the following: no earlier prompt, a saved place, rate-us
        // enabled, the library allowing it, and more than 20 hours since the first launch. If
        // APP_FIRST_ENTER_TIME is missing, the default is the current time, so the difference is
        // near zero and the prompt is not due. For example, a first launch 21 hours ago gives 21 h
        // > 20 h and the prompt is shown.
        boolean shown = false;
        SharedPreferences sharedPreferences = getSharedPreferences("settings", Context.MODE_PRIVATE);
        if (!sharedPreferences.getBoolean("rate_us_cancelled", false)
                && !sharedPreferences.getString("current_location", "").isEmpty()
                && isRateUsEnabled()
                && AppUtils.isRateAllowed(this)
                && System.currentTimeMillis()
                - AppUtils.getPrefs(this).getLong("APP_FIRST_ENTER_TIME", System.currentTimeMillis())
                > TimeUnit.HOURS.toMillis(20L)) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            shown = true;
            // The "cancelled" flag is committed before the dialog opens, so the prompt appears at
            // most once, even if the user leaves it without answering.
            editor.putBoolean("rate_us_cancelled", true).commit();
            showRateUs();
        }
        return shown;
    }

    private double toCelsius(double fahrenheit) {
        return (fahrenheit - 32.0) / 1.8;
    }

    /**
     * Picks the ad height from the screen height in dp. For example, 1920 px at density 3 gives
     * 640 dp, which falls in the 400 to 720 band, so 50 dp is chosen. That converts back to 150 px
     * at the same density.
     */
    private int getAdHeight() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int dpHeight = Math.round( dm.heightPixels / dm.density);
        final int adHeightDp;
        // More than 720 dp tall gets 90 dp, less than 400 dp gets 32 dp, and anything else gets 50
        // dp.
        if(dpHeight > 720){
            adHeightDp = 90;
        }else if(dpHeight < 400){
            adHeightDp = 32;
        }else{
            adHeightDp = 50;
        }
        float adHeightPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                adHeightDp, dm);
        return Math.round(adHeightPx);
    }

    /**
     * Loads weather data and other further info saved earlier.
     */
    private void restoreSavedWeather() {
        // Get weather preferences saved earlier
        SharedPreferences sharedPreferences = getSharedPreferences("settings", Context.MODE_PRIVATE);
        // The saved temperature keeps its unit suffix, for example "21°C". An empty value means no
        // reading was ever saved, so the screen is left as bound.
        String temp = sharedPreferences.getString("saved_temp", "");
        if (temp.equals("")) {
            return;
        }
        temperatureLayout.setVisibility(View.VISIBLE);
        forecastLayout.setVisibility(View.VISIBLE);
        conditionsLayout.setVisibility(View.VISIBLE);
        dateLayout.setVisibility(View.VISIBLE);
        conditionsImage.setVisibility(View.VISIBLE);
        localizationText.setVisibility(View.VISIBLE);
        // Underscores in the stored place name are shown as spaces, and the name is upper-cased,
        // as everywhere the location label is set.
        localizationText.setText(sharedPreferences.getString("current_location_location", "").toUpperCase().replace("_", " "));
        unknownLayout.setVisibility(View.GONE);

        String code = sharedPreferences.getString("saved_code", "");
        String tempMin = sharedPreferences.getString("saved_forecast1_temp_min", "");
        String tempMax = sharedPreferences.getString("saved_forecast1_temp_max", "");
        String tempCode = sharedPreferences.getString("saved_forecast1_temp_code", "");
        String tempMin2 = sharedPreferences.getString("saved_forecast2_temp_min", "");
        String tempMax2 = sharedPreferences.getString("saved_forecast2_temp_max", "");
        String tempCode2 = sharedPreferences.getString("saved_forecast2_temp_code", "");
        String pressure = sharedPreferences.getString("saved_pressure", "");
        String pressureUnit = sharedPreferences.getString("saved_pressure_unit", "");
        String rising = sharedPreferences.getString("saved_rising", "");
        String sunrise = sharedPreferences.getString("saved_sunrise", "");
        String sunset = sharedPreferences.getString("saved_sunset", "");

        // The forecast must be filled before showTemperature, because showTemperature reads the
        // forecast views back when it converts units.
        updateForecast(tempMin, tempMax, tempCode, tempMin2, tempMax2, tempCode2);
        // The guard keeps a one-character value from making the substring throw. "21°C" splits
        // into the number "21" and the unit "°C".
        if (temp.length() >= 2) {
            showTemperature(temp.substring(0, temp.length() - 2), temp.substring(temp.length() - 2), code);
        }
        showPressure(pressure, pressureUnit, rising, sunrise, sunset);
    }

    /**
     * Starts a fresh fetch according to the location mode, then collapses the button row when both
     * the network and GPS are available. That last check runs in every mode, even when the fetch
     * is by place name.
     */
    private void updateLocation() {
        switch (SettingsStore.getLocationMode(this)) {

            // Named place: fetches weather for the stored place string. The label shows the
            // separate display name stored under current_location_location.
            case NAMED_LOCATION: {
                String currentLocation = SettingsStore.getPreferences(this).getString("current_location", "");
                if (!currentLocation.isEmpty()) {
                    new WeatherTask(null).execute(currentLocation);
                    localizationText.setText(SettingsStore.getPreferences(this).getString("current_location_location", "").toUpperCase().replace("_", " "));
                } else {
                    showLocationError();
                }
                break;
            }

            // Stored coordinates: -9999 marks a value that is missing or not a number, and any
            // such value sends the screen to the location error view.
            case GPS_STATIC_LOCATION: {
                double latitudeValue = -9999;
                double longitudeValue = -9999;
                try {
                    latitudeValue = Double.parseDouble(SettingsStore.getPreferences(this).getString("latitude", ""));
                    longitudeValue = Double.parseDouble(SettingsStore.getPreferences(this).getString("longitude", ""));
                } catch (Exception exception) {
                    // Ignored
                }
                if (latitudeValue != -9999 && longitudeValue != -9999) {
                    // The coordinate task saves the coordinates again when it succeeds, so this
                    // mode keeps using the last fix.
                    new CoordinatesWeatherTask(null).execute(latitudeValue, longitudeValue);
                    String coordinatesLocationName = SettingsStore.getPreferences(this).getString("current_location_location", "");
                    // An empty stored name leaves the current label unchanged instead of blanking
                    // it.
                    if (!coordinatesLocationName.isEmpty()) {
                        localizationText.setText(coordinatesLocationName.toUpperCase().replace("_", " "));
                    }
                } else {
                    showLocationError();
                }
                break;
            }

            case FOLLOW_LOCATION: {
                // Follow mode asks for a live fix. Passing true lets it open the permission screen
                // if permission is missing.
                requestLocation(true);
                break;
            }
        }

        // Hide buttons, show conditions
        if (isNetworkAvailable() && isGpsEnabled()) {
            AnimationHelper.hideButtons(
                    this,
                    slideLayout,
                    buttonsLayout,
                    exaButton,
                    likeButton,
                    otherAppsButton,
                    shareButton,
                    aboutButton);
            aboutExpanded = false;
            AnimationHelper.shiftLayoutUp(conditionsImage);
        } else {
            conditionsImage.setVisibility(View.GONE);
            conditionsImage.setBackgroundResource(android.R.color.transparent);
        }
    }

    /**
     * Either fine or coarse location permission is enough.
     */
    private boolean hasLocationPermission() {
        return androidx.core.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                androidx.core.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Listens for the app's own GPS_LOCATION_CHANGED broadcast, which carries a fix or a
     * timer_expired marker.
     */
    private void registerGpsReceiver() {
        if (!gpsReceiverRegistered) {
            gpsReceiver = new GpsLocationReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.rennenia.thermometer.GPS_LOCATION_CHANGED");
            try {
                // From Android 13 (TIRAMISU) a runtime receiver must state whether it is exported;
                // this one is registered as not exported, so other apps cannot send to it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    registerReceiver(gpsReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
                } else {
                    registerReceiver(gpsReceiver, filter);
                }
            } catch (Exception exception) {
            }
        }
        // Set after the attempt whatever its outcome, so later calls skip registration until
        // onDestroy clears the flag.
        gpsReceiverRegistered = true;
    }

    /**
     * Looks up every view and attaches click handling. It must run after setContentView and before
     * any method that touches these fields.
     */
    private void bindViews() {
        forecastLayout = findViewById(R.id.main_forecast_layout);
        conditionsLayout = findViewById(R.id.main_conditions_layout);
        dateLayout = findViewById(R.id.main_date_layout);
        pressureTitle = findViewById(R.id.main_pressure_title);
        pressureIcon = findViewById(R.id.main_pressure_icon);
        pressureValue = findViewById(R.id.main_pressure_pressure);
        sunriseText = findViewById(R.id.main_sunrise);
        sunsetText = findViewById(R.id.main_sunset);
        unknownLayout = findViewById(R.id.temperature_unknown_layout);
        // The unknown and temperature layouts start hidden, and restoreSavedWeather or a fetch
        // result shows them.
        unknownLayout.setVisibility(View.GONE);
        unknownText = findViewById(R.id.temperature_unknown_tv);
        buttonsLayout = findViewById(R.id.main_buttons_layout);
        slideLayout = findViewById(R.id.layout_to_slide);
        backgroundLayout = findViewById(R.id.act_main_bg);
        thermometerImage = findViewById(R.id.main_thermo);
        progressLayout = findViewById(R.id.main_progress);
        temperatureLayout = findViewById(R.id.temperature_tv_layout);
        temperatureLayout.setVisibility(View.GONE);

        temperatureText = findViewById(R.id.temperature_tv);
        temperatureText.setPaintFlags(temperatureText.getPaintFlags() | Paint.ANTI_ALIAS_FLAG);
        temperatureUnitText = findViewById(R.id.temperature_tv_unit);
        // The unit, day and date texts take temperatureText's paint flags with anti-aliasing
        // added, not their own.
        temperatureUnitText.setPaintFlags(temperatureText.getPaintFlags() | Paint.ANTI_ALIAS_FLAG);

        dayText = findViewById(R.id.day_tv);
        dayText.setPaintFlags(temperatureText.getPaintFlags() | Paint.ANTI_ALIAS_FLAG);
        dateText = findViewById(R.id.date_tv);
        dateText.setPaintFlags(temperatureText.getPaintFlags() | Paint.ANTI_ALIAS_FLAG);

        exaButton = findViewById(R.id.exa_button);
        exaButton.setOnClickListener(this);
        likeButton = findViewById(R.id.like_button);
        likeButton.setOnClickListener(this);
        shareButton = findViewById(R.id.share_button);
        shareButton.setOnClickListener(this);
        otherAppsButton = findViewById(R.id.other_apps_button);
        otherAppsButton.setOnClickListener(this);
        aboutButton = findViewById(R.id.about_button);
        aboutButton.setOnClickListener(this);
        settingsButton = findViewById(R.id.settings_button);
        settingsButton.setOnClickListener(this);
        removeAdsButton = findViewById(R.id.main_remove_ads);
        removeAdsButton.setOnClickListener(this);
        // In Italian the remove-ads label is drawn at text size 12.
        if (Locale.getDefault().getLanguage().equalsIgnoreCase("it")) {
            removeAdsButton.setTextSize(12);
        }
        widgetInfoButton = findViewById(R.id.main_widget_info);
        widgetInfoButton.setOnClickListener(this);
        conditionsImage = findViewById(R.id.main_conditions);

        forecastFirstDay = findViewById(R.id.main_forecast_first_day);
        forecastFirstImage = findViewById(R.id.main_forecast_first_img);
        forecastFirstTemp = findViewById(R.id.main_forecast_first_temp);
        forecastSecondDay = findViewById(R.id.main_forecast_second_day);
        forecastSecondImage = findViewById(R.id.main_forecast_second_img);
        forecastSecondTemp = findViewById(R.id.main_forecast_second_temp);

        localizationText = findViewById(R.id.main_localization);
        localizationText.setOnClickListener(this);
        localizationButton = findViewById(R.id.main_localization_btn);
        localizationButton.setOnClickListener(this);
    }

    /**
     * Changes the background of the main screen depending on the saved temperature.
     */
    private void updateBackgroundByTemperature() {
        // "0" is the fallback when the substring below throws. With no saved value,
        // "FFF".substring(0, -2) throws, the text stays "0", and the cold background is chosen.
        String tempText = "0";

        SharedPreferences sharedPreferences = getSharedPreferences("settings", Context.MODE_PRIVATE);
        try {
            // The end index comes from the stored value (default "") and not from the "FFF"
            // default, so "21°C" gives "21".
            tempText = sharedPreferences.getString("saved_temp", "FFF").substring(0, sharedPreferences.getString("saved_temp", "").length() - 2);
        } catch (StringIndexOutOfBoundsException exception) {
            exception.printStackTrace();
        }
        // A saved value of exactly two characters leaves an empty number, which gets the middle
        // background.
        if (tempText.equals("")) {
            backgroundLayout.setBackgroundResource(R.drawable.main_middle_bg);
            return;
        }
        int temperature = 0;
        try {
            // A value that is not an integer leaves the temperature at 0.
            temperature = Integer.parseInt(tempText);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        // Bounds: 0 or below is cold, 1 to 19 is middle, and 20 or above is hot; in Fahrenheit 32
        // and 68, as on the widget.
        boolean fahrenheit = sharedPreferences.getString("saved_temp", "").endsWith("\u00B0F");
        int cold = fahrenheit ? 32 : 0;
        int hot = fahrenheit ? 68 : 20;
        if (temperature <= cold) {
            backgroundLayout.setBackgroundResource(R.drawable.main_cold_bg);
        } else if (temperature > cold && temperature < hot) {
            backgroundLayout.setBackgroundResource(R.drawable.main_middle_bg);
        } else if (temperature >= hot) {
            backgroundLayout.setBackgroundResource(R.drawable.main_hot_bg);
        }
    }

    /**
     * Same lookup as the widget: each iconTable row pairs a drawable with a code. An unmatched or
     * unparsable code leaves the view's current background.
     */
    private void setConditionBackground(ImageView view, String condition) {
        int code = 5000;
        try {
            code = Integer.parseInt(condition);
        } catch (NumberFormatException e) {

            e.printStackTrace();
        }

        for (int i = 0; i < WeatherSymbols.iconTable.length; i++) {
            if (code == WeatherSymbols.iconTable[i][1]) {
                view.setBackgroundResource(WeatherSymbols.iconTable[i][0]);
            }
        }
    }

    /**
     * "1000" as min or "-999" as max marks a missing forecast and shows "-". Otherwise, for
     * example min "3" and max "12" give "3/12°", the form that showTemperature later parses back.
     */
    private void setTempRange(TextView textView, String min, String max) {

        if (min.equals("1000") || max.equals("-999")) {
            textView.setText("-");
        } else {
            textView.setText(min + "/" + max + "\u00B0");
        }
    }

    /**
     * Dark text on the steel theme, light text on the others; the colour is set on every label
     * that sits on the background.
     */
    private void setTextColors(boolean darkText) {
        int textColor = darkText ? Color.BLACK : Color.WHITE;
        unknownText.setTextColor(textColor);
        pressureTitle.setTextColor(textColor);
        pressureValue.setTextColor(textColor);
        sunriseText.setTextColor(textColor);
        sunsetText.setTextColor(textColor);
        localizationText.setTextColor(textColor);
        forecastFirstDay.setTextColor(textColor);
        forecastFirstTemp.setTextColor(textColor);
        forecastSecondDay.setTextColor(textColor);
        forecastSecondTemp.setTextColor(textColor);
        temperatureText.setTextColor(textColor);
        temperatureUnitText.setTextColor(textColor);
        dayText.setTextColor(textColor);
        dateText.setTextColor(textColor);
    }

    private void applyTheme() {
        SharedPreferences sharedPreferences = getSharedPreferences("settings", Context.MODE_PRIVATE);
        // The stored int is used as an index into WidgetStyle.values(), with 2 as the default.
        TemperatureUnitLoader.WidgetStyle theme = TemperatureUnitLoader.WidgetStyle.values()[sharedPreferences.getInt("theme", 2)];

        switch (theme) {
            case THERMOMETER: {
                thermometerImage.setVisibility(View.VISIBLE);
                // The thermometer theme takes its background from the saved temperature, so it
                // depends on restoreSavedWeather having run first.
                updateBackgroundByTemperature();
                setTextColors(false);
                break;
            }
            case STEEL: {
                thermometerImage.setVisibility(View.GONE);
                backgroundLayout.setBackgroundResource(R.drawable.main_steel_bg);
                setTextColors(true);
                break;
            }
            case SKY: {
                thermometerImage.setVisibility(View.GONE);
                backgroundLayout.setBackgroundResource(R.drawable.main_sky_bg);
                setTextColors(false);
                break;
            }
            // Any other style changes nothing, leaving the previous background and colours.
            default: {
                break;
            }
        }
    }

    /**
     * Asks to open the location settings. The positive button starts them with request code 0, and
     * onActivityResult picks up the location flow again from there.
     */
    private void showGpsDisabledDialog() {
        final Resources res = getResources();
        final AlertDialog.Builder gpsDisabled = new AlertDialog.Builder(this);
        gpsDisabled.setMessage(res.getString(R.string.gps_not_enabled_mes))
                .setCancelable(false)
                .setPositiveButton(res.getString(R.string.yes),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                Intent intent = new Intent(
                                        Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                startActivityForResult(intent, 0);
                            }
                        })
                .setNegativeButton(res.getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        final AlertDialog alert = gpsDisabled.create();
        alert.setCancelable(false);
        alert.show();
        // An AlertDialog's buttons exist only once it is shown, so their colour is set after
        // show().
        alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.BLACK);
        alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.BLACK);
    }

    /**
     * Chooses a widget background from a string such as "21°C". The number is everything before
     * the degree sign, and the unit is the last two characters. A number that does not parse falls
     * back to green.
     */
    private static int getWidgetBackground(String temperature) {
        int temperatureValue;

        try {
            temperatureValue = Integer.parseInt(temperature.substring(0, temperature.indexOf("\u00B0")));
        } catch (NullPointerException exception) {
            exception.printStackTrace();
            return R.drawable.appwidget_bg_green;
        } catch (NumberFormatException exception) {
            exception.printStackTrace();
            return R.drawable.appwidget_bg_green;
        }

        // Celsius bands: 0 or below is blue, 1 to 19 is green, 20 or above is red. For example,
        // "-3°C" gives blue.
        if (temperature.startsWith("\u00B0C", temperature.length() - 2)) {
            //celcius
            if (temperatureValue <= 0) {
                return R.drawable.appwidget_bg_blue;
            }
            if (temperatureValue > 0 && temperatureValue < 20) {
                return R.drawable.appwidget_bg_green;
            }
            if (temperatureValue >= 20) {
                return R.drawable.appwidget_bg_red;
            }
        } else if (temperature.startsWith("\u00B0F", temperature.length() - 2)) {
            //fahrenheit

            if (temperatureValue <= 32) {
                return R.drawable.appwidget_bg_blue;
            }
            if (temperatureValue > 32 && temperatureValue < 68) {
                return R.drawable.appwidget_bg_green;
            }
            if (temperatureValue >= 68) {
                return R.drawable.appwidget_bg_red;
            }
        }
        // Reached only when the string ends in neither "°C" nor "°F".
        return R.drawable.appwidget_bg_green;
    }

    /**
     * Hides every weather view and the spinner and shows the connection-error text in their place.
     * The location label stays visible, unlike in showLocationError.
     */
    private void showConnectionError() {
        progressLayout.setVisibility(View.GONE);
        temperatureLayout.setVisibility(View.GONE);
        forecastLayout.setVisibility(View.GONE);
        conditionsLayout.setVisibility(View.GONE);
        dateLayout.setVisibility(View.GONE);
        conditionsImage.setVisibility(View.GONE);
        conditionsImage.setBackgroundResource(android.R.color.transparent);

        unknownLayout.setVisibility(View.VISIBLE);
        unknownText.setText(getResources().getString(R.string.connection_error));
    }

    /**
     * Fills today's name and date and the two forecast day names from the current date; it runs
     * once in onCreate.
     */
    private void setLabels() {
        Resources res = getResources();
        dayText.setText(DateFormatter.getTodayName(res));
        dateText.setText(DateFormatter.getTodayDateString(res).toUpperCase());
        forecastFirstDay.setText(DateFormatter.getTomorrowName(res));
        forecastSecondDay.setText(DateFormatter.getDayAfterTomorrowName(res));
    }

    /**
     * Fills both forecast slots: the first set of values goes to the first day and the second set
     * to the day after.
     */
    private void updateForecast(String tempMin, String tempMax, String tempCode,
                                String tempMin2, String tempMax2, String tempCode2) {
        setTempRange(forecastFirstTemp, tempMin, tempMax);
        setConditionBackground(forecastFirstImage, tempCode);
        setTempRange(forecastSecondTemp, tempMin2, tempMax2);
        setConditionBackground(forecastSecondImage, tempCode2);
    }

    /**
     * Shows the weather views and hides the error area. It does not touch the progress spinner.
     */
    private void showWeatherViews() {
        temperatureLayout.setVisibility(View.VISIBLE);
        forecastLayout.setVisibility(View.VISIBLE);
        conditionsLayout.setVisibility(View.VISIBLE);
        dateLayout.setVisibility(View.VISIBLE);
        conditionsImage.setVisibility(View.VISIBLE);
        localizationText.setVisibility(View.VISIBLE);
        unknownLayout.setVisibility(View.GONE);
    }

    /**
     * Same as showConnectionError, but it also hides the location label and shows the
     * could-not-get-location text.
     */
    private void showLocationError() {
        progressLayout.setVisibility(View.GONE);
        temperatureLayout.setVisibility(View.GONE);
        forecastLayout.setVisibility(View.GONE);
        conditionsLayout.setVisibility(View.GONE);
        dateLayout.setVisibility(View.GONE);
        conditionsImage.setVisibility(View.GONE);
        localizationText.setVisibility(View.GONE);
        conditionsImage.setBackgroundResource(android.R.color.transparent);
        unknownLayout.setVisibility(View.VISIBLE);
        unknownText.setText(getResources().getString(R.string.
                couldnt_get_location));
    }

    /**
     * Lists the geocoder matches in a dialog. The list argument feeds the adapter, while a tap
     * reads locationResults, which the caller sets to the same list.
     */
    private void showLocationPicker(List<Address> results) {
        final Dialog pickLocationDialog = DialogFactory.createPickLocationDialog(this);
        ListView addressList = pickLocationDialog.findViewById(R.id.pick_localization_list);

        addressList.setAdapter(new AddressListAdapter(this, results));
        addressList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                SharedPreferences sharedPreferences = getSharedPreferences("settings", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();

                // Picking from the list switches to user mode. Both mode checks share one editor,
                // and the commits write the flags before the place is stored.
                if (sharedPreferences.getBoolean("location_by_gps", false)) {
                    editor.putBoolean("location_by_gps", false);
                    editor.putBoolean("location_by_user", true);
                    editor.commit();
                }
                if (sharedPreferences.getBoolean("location_follow", false)) {
                    editor.putBoolean("location_by_gps", false);
                    editor.putBoolean("location_follow", false);
                    editor.putBoolean("location_by_user", true);
                    editor.commit();
                }

                // The address line finds the picked place again when fetching; the locality is
                // what is shown. A null value removes the key, which has the same effect as
                // clearing the saved place.
                editor.putString("current_location", locationResults.get(position).getAddressLine(0));
                editor.putString("current_location_location", locationResults.get(position).getLocality());

                // Committed before updateLocation, which looks up the current_location key when it
                // starts the fetch.
                editor.commit();
                // Request weather
                updateLocation();
                pickLocationDialog.dismiss();
                // Recalculate widget
                sendBroadcast(new Intent("com.rennenia.thermometer.USER_LOCATION_CHANGED"));
            }
        });
        pickLocationDialog.show();
    }

    /**
     * Opens the status-bar help screen only if both its preferences are on (default true) and a
     * place is saved.
     */
    private void openStatusBarInfo() {
        SharedPreferences sharedPreferences = getSharedPreferences("settings", Context.MODE_PRIVATE);
        if (sharedPreferences.getBoolean("status_bar_temp", true)
                && sharedPreferences.getBoolean("status_bar_help", true)) {
            String userLocation = sharedPreferences.getString("current_location", "");
            if (userLocation.length() > 0) {
                startActivity(new Intent(MainActivity.this, StatusBarInfoActivity.class));
                statusBarShown = true;
            }
        }
    }

    /**
     * Converts on-screen values only when the unit of the reading, the unit parameter, differs
     * from the user's setting. The number comes from temperatureText and the forecasts from their
     * "min/max°" text, so the forecasts must be set first; while those views are still empty,
     * nothing is converted and the new values are shown as they are.
     */
    private void showTemperature(String temp, String unit, String code) {
        // Shows the weather views and hides the spinner before any text is set, so a conversion
        // error below still leaves the layout visible.
        showWeatherViews();
        progressLayout.setVisibility(View.GONE);
        temperatureLayout.setVisibility(View.VISIBLE);

        Log.d("Thermometer", "Should set temp: " + temp);
        // An empty temperature keeps the text already on screen; the conversion below then works
        // on that old value.
        if (!temp.isEmpty()) {
            temperatureText.setText(temp);
        }

        SharedPreferences sharedPreferences = getSharedPreferences("settings", Context.MODE_PRIVATE);
        // The user's unit is an index into TemperatureUnit.values(), with 0 as the default.
        TemperatureUnit userUnit = TemperatureUnit.values()[sharedPreferences.getInt("unit", 0)];

        if (forecastFirstTemp.getText().length() > 0
                && forecastSecondTemp.getText().length() > 0) {

            // Conversion if necessary
            if (unit.equals("\u00B0C") && userUnit == TemperatureUnit.FAHRENHEIT) {
                // Convert C to F

                // Main tv
                double celsius = Double.parseDouble(temperatureText.getText().toString());
                // The cast truncates toward zero. For example, "21" becomes 21 * 1.8 + 32 = 69.8,
                // shown as "69".
                temperatureText.setText((int) toFahrenheit(celsius) + "");

                // First tv - max and min
                if (!forecastFirstTemp.getText().toString().equals("-")) {
                    String forecastTemp = forecastFirstTemp.getText().toString();
                    // The trailing degree sign is dropped and the rest is split on "/". For
                    // example, "3/12°" becomes "3" and "12", then 37.4 and 53.6 °F, shown as
                    // "37/53°".
                    forecastTemp = forecastTemp.substring(0, forecastFirstTemp.getText().length() - 1);
                    String[] temps = forecastTemp.split("/", -1);
                    try {
                        double min = Double.parseDouble(temps[0]);
                        min = toFahrenheit(min);
                        double max = Double.parseDouble(temps[1]);
                        max = toFahrenheit(max);
                        forecastTemp = ((int) min) + "/" + ((int) max) + "\u00B0";
                        forecastFirstTemp.setText(forecastTemp);
                    } catch (NumberFormatException exception) {
                        // A slot that cannot be parsed is shown as "-" rather than left in the
                        // wrong unit.
                        forecastFirstTemp.setText("-");
                    }
                }

                // Second tv - max and min
                if (!forecastSecondTemp.getText().toString().equals("-")) {
                    String forecastTemp = forecastSecondTemp.getText().toString();
                    forecastTemp = forecastTemp.substring(0, forecastSecondTemp.getText().length() - 1);
                    String[] temps = forecastTemp.split("/", -1);
                    try {
                        double min = Double.parseDouble(temps[0]);
                        min = toFahrenheit(min);
                        double max = Double.parseDouble(temps[1]);
                        max = toFahrenheit(max);
                        forecastTemp = ((int) min) + "/" + ((int) max) + "\u00B0";
                        forecastSecondTemp.setText(forecastTemp);
                    } catch (NumberFormatException exception) {
                        forecastSecondTemp.setText("-");
                    }
                }

            } else if (unit.equals("\u00B0F") && userUnit == TemperatureUnit.CELSIUS) {
                // Convert F to C

                // Main tv
                double fahrenheit = Double.parseDouble(temperatureText.getText().toString());
                // For example, "70" becomes (70 - 32) / 1.8 = 21.1, shown as "21".
                temperatureText.setText((int) toCelsius(fahrenheit) + "");

                // First tv - max and min
                if (!forecastFirstTemp.getText().toString().equals("-")) {
                    String forecastTemp = forecastFirstTemp.getText().toString();
                    // The same parse as in the Fahrenheit branch. "37/53°" becomes 2.7 and 11.6
                    // °C, shown as "2/11°", so a round trip can lose a degree to truncation.
                    forecastTemp = forecastTemp.substring(0, forecastFirstTemp.getText().length() - 1);
                    String[] temps = forecastTemp.split("/", -1);
                    try {
                        double min = Double.parseDouble(temps[0]);
                        min = toCelsius(min);
                        double max = Double.parseDouble(temps[1]);
                        max = toCelsius(max);
                        forecastTemp = ((int) min) + "/" + ((int) max) + "\u00B0";
                        forecastFirstTemp.setText(forecastTemp);
                    } catch (NumberFormatException exception) {
                        forecastFirstTemp.setText("-");
                    }
                }

                // Second tv - max and min
                if (!forecastSecondTemp.getText().toString().equals("-")) {
                    String forecastTemp = forecastSecondTemp.getText().toString();
                    forecastTemp = forecastTemp.substring(0, forecastSecondTemp.getText().length() - 1);
                    String[] temps = forecastTemp.split("/", -1);
                    try {
                        double min = Double.parseDouble(temps[0]);
                        min = toCelsius(min);
                        double max = Double.parseDouble(temps[1]);
                        max = toCelsius(max);
                        forecastTemp = ((int) min) + "/" + ((int) max) + "\u00B0";
                        forecastSecondTemp.setText(forecastTemp);
                    } catch (NumberFormatException exception) {
                        forecastSecondTemp.setText("-");
                    }
                }
            }
        }

        // Update unit
        switch (userUnit) {

            case CELSIUS:
                temperatureUnitText.setText("\u00B0C");
                break;

            case FAHRENHEIT:
                temperatureUnitText.setText("\u00B0F");
                break;
        }
        setConditionIcon(code);
    }

    /**
     * Sets the large condition icon by the same table lookup as the forecast icons; an unmatched
     * code leaves the current icon.
     */
    private void setConditionIcon(String condition) {
        int code = 5000;
        try {
            code = Integer.parseInt(condition);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        for (int i = 0; i < WeatherSymbols.iconTable.length; i++) {
            if (code == WeatherSymbols.iconTable[i][1]) {
                conditionsImage.setBackgroundResource(WeatherSymbols.iconTable[i][0]);
            }
        }
    }

    /**
     * Checks permission, then GPS, then network. Only when all three pass is the receiver
     * registered and the location service started. Without permission, the permission screen opens
     * with request code 99 if the flag allows it.
     */
    private void requestLocation(boolean redirectToPermissionScreen) {
        if (hasLocationPermission()) {
            if (isGpsEnabled()) {
                if (isNetworkAvailable()) {
                    registerGpsReceiver();
                    CurrentLocation.startIfNeeded(this);
                } else {
                    showConnectionError();
                    AppUtils.showNoConnectionMessage(this);
                }
            } else {
                // Without GPS, the dialog can open the system settings. The result comes back as
                // request code 0.
                showGpsDisabledDialog();
            }
        } else if (redirectToPermissionScreen) {
            Intent intent = new Intent(this, LocationPermissionActivity.class);
            startActivityForResult(intent, 99);
        }
    }

    @SuppressLint("SetTextI18n")
    private void showPressure(String pressure, String pressureUnit, String rising, String sunrise, String sunset) {
        int nRising = Integer.parseInt(rising);
        String risingString = " ";
        switch (nRising) {
            case 0:
                pressureIcon.setBackgroundResource(R.drawable.press_steady);
                risingString = " " + getResources().getString(R.string.steady);
                break;
            case 1:
                pressureIcon.setBackgroundResource(R.drawable.press_up);
                risingString = " " + getResources().getString(R.string.rising);
                break;
            case 2:
                pressureIcon.setBackgroundResource(R.drawable.press_down);
                risingString = " " + getResources().getString(R.string.falling);
                break;
        }
        String outputPressure = risingString + " (" + pressure;
        // Only "in" is labelled as inches; every other unit string is labelled hPa.
        if (pressureUnit.equals("in")) {
            outputPressure += " in)";
        } else {
            outputPressure += " hPa)";
        }
        pressureValue.setText(outputPressure);
        sunriseText.setText(sunrise);
        sunsetText.setText(sunset);
    }

    @Override
    protected void updateAdView() {
        View layoutAd = findViewById(R.id.layout_advert);
        if(layoutAd != null){
            // Dynamic add for different phones
            if(!AppUtils.isPremium(this)){
                // Non-premium users get the banner height chosen from the screen size. The base
                // class then updates the ad itself.
                ViewGroup.LayoutParams params = layoutAd.getLayoutParams();
                params.height = getAdHeight();
            }

        }
        super.updateAdView();
    }

    /**
     * Shows "aboutus" information dialog.
     */
    public void showAboutDialog() {
        // Builds the about dialog. The version reads "v " plus versionName, a dot and the
        // applib_version integer resource; any failure leaves it empty.
        View layout = LayoutInflater.from(this).inflate(R.layout.alert_aboutus, getDrawerLayout(), false );

        // Set version
        String version = "";
        try {
            String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            int minorVersion = getResources().getInteger(R.integer.applib_version);
            version = "v " + versionName + "."+minorVersion;
        } catch (Exception e) {
            e.printStackTrace();
        }
        TextView versionText = layout.findViewById(R.id.about_version);
        versionText.setText(version);

        // Open links
        TextView linkWww = layout.findViewById(R.id.about_www_exa);
        linkWww.setMovementMethod(LinkMovementMethod.getInstance());

        final TextView linkEmail = layout.findViewById(R.id.about_email_exa);
        final TextView linkAtThePrivacyPolicy = layout.findViewById(R.id.about_www_privacy);

        // The privacy-policy text opens a web page in a browser through ACTION_VIEW.
        linkAtThePrivacyPolicy.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://thermometer.example/privacypolicy")));
            }
        });
        linkAtThePrivacyPolicy.setPaintFlags(linkAtThePrivacyPolicy.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        // The email link builds a message/rfc822 send intent. The body ends with the app version,
        // the OS release and the device model, and a chooser lets the user pick a mail app.
        linkEmail.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String version = "";
                try {
                    String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                    int minorVersion = getResources().getInteger(R.integer.applib_version);
                    version = versionName + "."+minorVersion;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("message/rfc822");
                i.putExtra(Intent.EXTRA_EMAIL, new String[]{"help@thermometer.example"});
                i.putExtra(Intent.EXTRA_TEXT, "\n\n--------------------------------------------------\nAPP: "+getString(R.string.app_name)+" v."+version
                        +"\nVersion: " + Build.VERSION.RELEASE
                        +"\nModel: " + Build.MODEL
                );
                startActivity(Intent.createChooser(i, ""));
            }
        });

        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        builder.setView(layout);
        builder.setNegativeButton(R.string.close, null);
        builder.create().show();
    }

    @Override
    protected boolean isAdBlocked() {
        // Always true for this screen, which the base class can read through this override.
        return true;
    }

    @Override
    protected void showLoadingDialog() {
        // A full-screen, untitled dialog with a transparent window shows the progress layout. It
        // cannot be cancelled, so only hideLoadingDialog closes it.
        loadingDialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        loadingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        loadingDialog.setCancelable(false);
        loadingDialog.setContentView(R.layout.progress_dialog);
        loadingDialog.show();
    }

    @Override
    protected void hideLoadingDialog() {
        // The field is cleared after dismissing, so repeat calls do nothing. A dismiss that fails,
        // for example after the window has gone, is ignored.
        if(loadingDialog != null){
            if(loadingDialog.isShowing()){
                try {
                    loadingDialog.dismiss();
                } catch (Exception ignored) {
                }
            }
            loadingDialog = null;
        }
    }

    /**
     * Shows localization dialog.
     */
    public void showLocationDialog() {
        // Builds the place-entry dialog. Tapping outside does not close it, so it closes only
        // through its buttons or the geocoding path.
        locationDialog = DialogFactory.createLocationDialog(this);
        locationDialog.setCanceledOnTouchOutside(false);
        final SharedPreferences sharedPreferences = getSharedPreferences("settings", Context.MODE_PRIVATE);
        final EditText locationInput = locationDialog.findViewById(R.id.location_dialog_et);

        locationInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // Once the input has focus, the keyboard is kept visible for this dialog's
                    // window.
                    locationDialog.getWindow().setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }

            }
        });
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(locationInput, InputMethodManager.SHOW_IMPLICIT);

        final Button locateGPSButton = locationDialog.findViewById(R.id.location_dialog_search_gps);
        locateGPSButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @SuppressLint("ApplySharedPref")
            public void onClick(View v) {
                // The GPS button stores static-coordinate mode before asking for a fix, so the fix
                // that arrives is later fetched as stored coordinates.
                SettingsStore.setLocationMode(MainActivity.this, LocationMode.GPS_STATIC_LOCATION);
                requestLocation(true);
                locationDialog.dismiss();
            }
        });

        locationDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // No location set and localization choice by user set
                // to true in preferences
                if (sharedPreferences.getString("current_location", "").equals("")) {
                    if (sharedPreferences.getBoolean("location_by_user", true)) {
                        // show error
                        showLocationError();
                    }
                }
            }
        });

        locationDialog.show();

        Button searchButton = locationDialog.findViewById(R.id.location_dialog_search);
        searchButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // An empty query only shows a toast; anything else is geocoded in the background.
                if (locationInput.getText().toString().equals("")) {
                    Toast.makeText(MainActivity.this, getResources().
                            getString(R.string.no_location), Toast.LENGTH_SHORT).show();
                } else {
                    new GeocodeTask(locationInput, localizationText, locationDialog).execute();
                }
            }
        });
    }

    @Override
    protected void showSideMenuAd() {
        // Once the side-menu ad is shown, the remove-ads button is hidden.
        super.showSideMenuAd();
        try {
            View buttonRemoveAdds = findViewById(R.id.main_remove_ads);
            if (buttonRemoveAdds != null) {
                buttonRemoveAdds.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            // Ignored
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 0 is the return from the location settings. A fix is requested only if GPS is now
        // on; otherwise the location error is shown.
        if (requestCode == 0) {
            if (isGpsEnabled()) {
                registerGpsReceiver();
                CurrentLocation.startIfNeeded(MainActivity.this);
            } else {
                showLocationError();
            }
        } else if (requestCode == 1 || requestCode == 2) {
            // Codes 1 and 2 come back from child screens and get the slide transition. The
            // settings screen is started with 2.
            overridePendingTransition(R.anim.slide_out_anim, R.anim.slide_in_anim);
        }
        else if (requestCode == 99){
            // Location permission
            requestLocation(false);
        }
        // The base class also sees every result after the cases here.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.exa_button) {
            showAboutDialog();
        } else if (view.getId() == R.id.like_button) {
            showLikeUs();
        } else if (view.getId() == R.id.share_button) {
            shareApp();
        } else if (view.getId() == R.id.other_apps_button) {
            showOtherApps();
        } else if (view.getId() == R.id.about_button) {
            // The about button toggles the slide-out row, and the condition icon shifts down or up
            // with it so the two do not overlap.
            if (aboutExpanded) {
                AnimationHelper.hideButtons(
                        this,
                        slideLayout,
                        buttonsLayout,
                        exaButton,
                        likeButton,
                        otherAppsButton,
                        shareButton,
                        aboutButton);
                aboutExpanded = false;
                AnimationHelper.shiftLayoutUp(conditionsImage);
            } else {
                AnimationHelper.showButtons(
                        this,
                        slideLayout,
                        buttonsLayout,
                        exaButton,
                        likeButton,
                        otherAppsButton,
                        shareButton,
                        aboutButton);
                aboutExpanded = true;
                AnimationHelper.shiftLayoutDown(conditionsImage);
            }
        } else if (view.getId() == R.id.settings_button) {
            // Settings opens with request code 2, so its return also gets the slide transition in
            // onActivityResult.
            startActivityForResult(new Intent(MainActivity.this, SettingsActivity.class), 2);
            overridePendingTransition(R.anim.slide_out_anim, R.anim.slide_in_anim);
        } else if (view.getId() == R.id.main_remove_ads) {
            showAdBlockPurchase();
        } else if (view.getId() == R.id.main_widget_info) {
            startActivity(new Intent(MainActivity.this, InfoWidgetActivity.class));
        } else if (view.getId() == R.id.main_localization_btn
                || view.getId() == R.id.main_localization) {
            showLocationDialog();
        }
    }

    @SuppressLint("MissingSuperCall")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base class sets up the activity with these arguments before the layout is inflated.
        super.initActivity(savedInstanceState, 885, 0, 0);
        setContentView(R.layout.activity_main);
        MobileAds.initialize(this);
        FirebaseAnalytics.getInstance(this);
        // Views are bound before labels are set, because setLabels writes into the bound fields.
        bindViews();

        // Set labels
        setLabels();

        // Make sure that weather notifier service is running
        NotificationService.updateService(this);
    }

    @Override
    protected void onDestroy() {
        // The receiver is only unregistered if it was ever created; the flag is cleared so that a
        // new registration would be allowed.
        if (gpsReceiver != null) {
            gpsReceiverRegistered = false;
            unregisterReceiver(gpsReceiver);
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        // Each resume first shows the saved reading, then starts a fresh fetch, then applies the
        // theme. The theme comes last because the thermometer background reads the saved
        // temperature.
        super.onResume();
        // Restore saved weather information to current
        restoreSavedWeather();
        // Place that updates location if needed
        updateLocation();
        // Apply theme preference
        applyTheme();
        if(AppUtils.isPremium(this)){
            removeAdsButton.setVisibility(View.INVISIBLE);
        }

        // When the rate prompt is not due, the status-bar help may open instead, so the two never
        // open on the same resume.
        if(!showRateDialogIfDue()){
            if(statusBarShown == false) {
                openStatusBarInfo();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Manual location if no location is set
        if (SettingsStore.getPreferences(this).getBoolean("location_by_user", true)) {
            if (SettingsStore.getPreferences(this).getString("current_location", "").isEmpty()) {
                showLocationDialog();
            }
        }
    }

    /**
     * Fetches weather for a place name off the main thread. The row layout is {temp, code}, {min,
     * max, code} twice, {pressure, unit, rising} and {sunrise, sunset}. The unit suffix is
     * appended to the temperature here.
     */
    private class WeatherTask extends AsyncTask<String, Void, String[][]> {

        /**
         * Holds the fetch result from doInBackground; onPostExecute receives the same value as its
         * argument.
         */
        String[][] result;
        /**
         * An optional dialog that is dismissed after a successful result; the callers in this
         * class pass null.
         */
        Dialog progressDialogInner;

        public WeatherTask(Dialog dialog) {
            this.progressDialogInner = dialog;
        }

        @Override
        protected String[][] doInBackground(String... params) {
            // Get unit
            Log.d("Applib BaseActivity ", "doInBackground: gettings weather");
            SharedPreferences sharedPreferences = getSharedPreferences("settings", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            try {
                TemperatureUnit temperatureUnit = TemperatureUnitLoader.getTemperatureUnit(getBaseContext());
                // The unit setting picks the "c" or "f" request and the matching suffix, so "21"
                // becomes "21°C".
                switch (temperatureUnit) {
                    case CELSIUS:
                        result = WeatherRepository.loadWeatherWithFallback(getApplicationContext(), params[0], "c", sharedPreferences, editor);
                        result[0][0] = result[0][0] + "\u00B0C";
                        break;

                    case FAHRENHEIT:
                        result = WeatherRepository.loadWeatherWithFallback(getApplicationContext(), params[0], "f", sharedPreferences, editor);
                        result[0][0] = result[0][0] + "\u00B0F";
                        break;
                }
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            } catch (XmlPullParserException e) {
                e.printStackTrace();
                return null;
            } catch (Exception e){
                return null;
            }

            return result;
        }

        @Override
        protected void onPostExecute(String[][] result) {
            if (result == null) {
                // A failure is only logged to analytics; the screen keeps whatever it showed
                // before.
                AnalyticsTracker.getInstance(MainActivity.this).sendEvent("Get Data", "On screen", "Failed", 12124L);
            } else {
                AnalyticsTracker.getInstance(MainActivity.this).sendEvent("Get Data", "On screen", "Success", 12124L);
                String temp = result[0][0];
                String condition = result[0][1];

                // The suffix added in doInBackground is split off again, so showTemperature gets
                // "21" and "°C".
                String unit = temp.substring(temp.length() - 2);

                // Set temp
                if (unit.equals("\u00B0C")) {
                    showTemperature(temp.substring(0, temp.length() - 2), "\u00B0C", condition);
                } else {
                    showTemperature(temp.substring(0, temp.length() - 2), "\u00B0F", condition);
                }

                // Set name of current location in preferences to show
                SharedPreferences sharedPreferences = getSharedPreferences("settings", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                // A successful place-name fetch puts the app back in user mode, so GPS broadcasts
                // are ignored afterwards.
                editor.putBoolean("location_by_gps", false);
                editor.putBoolean("location_by_user", true);
                editor.putBoolean("location_follow", false);
                editor.commit();
                localizationText.setText(sharedPreferences.getString("current_location_location", "").toUpperCase().replace("_", " "));

                try {
                    // Set forecast
                    String tempMin = result[1][0];
                    String tempMax = result[1][1];
                    String tempCode = result[1][2];

                    String tempMin2 = result[2][0];
                    String tempMax2 = result[2][1];
                    String tempCode2 = result[2][2];

                    // Set pressure
                    String pressure = result[3][0];
                    String pressureUnit = result[3][1];
                    String rising = result[3][2];
                    String sunrise = result[4][0];
                    String sunset = result[4][1];
                    // Times are split on colons and whitespace, and a one-digit minute is padded.
                    // For example, "6:5 am" gives "6", "5" and "am", then "6:05 am". Any error in
                    // this block is caught, which leaves the forecast and pressure views as they
                    // were.
                    String[] sunriseParts = sunrise.split(":|\\s");
                    String[] sunsetParts = sunset.split(":|\\s");
                    if (sunriseParts.length > 1 && sunriseParts[1].length() == 1){
                        sunrise = sunriseParts[0]+":0"+sunriseParts[1] + " " + sunriseParts[2];
                    }
                    if (sunsetParts.length > 1 && sunsetParts[1].length() == 1){
                        sunset = sunsetParts[0]+":0"+sunsetParts[1] + " " + sunsetParts[2];
                    }

                    updateForecast(tempMin, tempMax, tempCode,
                            tempMin2, tempMax2, tempCode2);
                    showPressure(pressure, pressureUnit, rising, sunrise, sunset);
                } catch (Exception exception) {
                    Log.d("Thermometer", "Error parsing: " + exception.toString());
                    exception.printStackTrace();
                }

                // Recalculate widget
                try {
                    // Widget and notification errors are caught separately, so the screen update
                    // above stands even if they fail.
                    updateWidget(temp, condition);
                    WeatherNotifier.updateNotification(
                            MainActivity.this, temp, unit);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (progressDialogInner != null) {
                    // Remove progress dialog
                    progressDialogInner.dismiss();
                }
                if (!locationLoaded) {
                    locationLoaded = true;
                }
            }
        }
    }

    /**
     * Handles the app's GPS broadcasts. It ignores fixes while a user-chosen place is active,
     * shows the location error when the fix timed out, and otherwise saves the fix, fetches
     * weather for it and picks a display name.
     */
    private class GpsLocationReceiver extends BroadcastReceiver {

        @Override
        @SuppressLint("ApplySharedPref")
        public void onReceive(Context context, Intent intent) {
            Log.d("ThermometerNew", "gpsLocationReceiver");
            Bundle extras = intent.getExtras();
            SharedPreferences sharedPreferences = getSharedPreferences("settings", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            // In user mode, a fix only restores the weather views; the stored place and flags are
            // not touched.
            if (sharedPreferences.getBoolean("location_by_user", false)) {
                // Location has been changed by user in the app
                showWeatherViews();

                return;
            }
            // A timer_expired extra marks a fix that never arrived.
            if (extras.containsKey("timer_expired")) {
                showLocationError();
            } else {
                showWeatherViews();
                // Get data from GPS
                latitude = extras.getDouble("latitude");
                longitude = extras.getDouble("longitude");
                city = extras.getString("city");
                subAdmin = extras.getString("subadmin");
                admin = extras.getString("admin");
                country = extras.getString("country");
                Log.d("Thermometer", "Should set location user to false");
                // Follow mode stays in follow mode; otherwise the fix marks the place as
                // GPS-chosen. Either way, user mode is switched off.
                if (!sharedPreferences.getBoolean("location_follow", false)) {
                    editor.putBoolean("location_by_gps", true);
                }
                editor.putBoolean("location_by_user", false);
                editor.commit();
                new CoordinatesWeatherTask(null).execute(latitude, longitude);

                // Set name of current location in preferences to show
                Log.d("Thermometer", "City: " + city + ", suba: " + subAdmin + ", ad " + admin + ", coun " + country);
                // The display name falls back from city to sub-admin area, admin area and country.
                // With none of them, the previous name is written again, and a null value removes
                // the key.
                if (city != null) {
                    localizationText.setText(city.toUpperCase().replace("_", " "));
                    currentLocationName = city;
                    editor.putString("current_location_location", currentLocationName);
                    editor.commit();
                    Log.d("Thermometer", "Should set city name: " + city);
                } else if (subAdmin != null) {
                    localizationText.setText(subAdmin.toUpperCase().replace("_", " "));
                    currentLocationName = subAdmin;
                    editor.putString("current_location_location", currentLocationName);
                    editor.commit();
                } else if (admin != null) {
                    localizationText.setText(admin.toUpperCase().replace("_", " "));
                    currentLocationName = admin;
                    editor.putString("current_location_location", currentLocationName);
                    editor.commit();
                } else if (country != null) {
                    localizationText.setText(country.toUpperCase().replace("_", " "));
                    currentLocationName = country;
                    editor.putString("current_location_location", currentLocationName);
                    editor.commit();
                } else {
                    editor.putString("current_location_location", currentLocationName);
                    editor.commit();
                }
            }
        }
    }

    /**
     * Fetches weather for latitude and longitude. The result rows are the same as WeatherTask, and
     * the coordinates are saved as strings so the static-coordinate mode can reuse them.
     */
    private class CoordinatesWeatherTask extends AsyncTask<Double, Void, String[][]> {

        /**
         * An optional dialog that is dismissed after a successful result; the callers in this
         * class pass null.
         */
        Dialog progressDialogInner;
        /**
         * Holds the fetch result and is returned as it stands even when an exception is caught.
         */
        String[][] result;

        public CoordinatesWeatherTask(Dialog dialog) {
            this.progressDialogInner = dialog;
        }

        @Override
        protected String[][] doInBackground(Double... params) {
            // Get unit
            Log.d("Applib BaseActivity ", "doInBackground: gettings weather");
            SharedPreferences sharedPreferences = getSharedPreferences("settings", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            try {
                TemperatureUnit temperatureUnit = TemperatureUnitLoader.getTemperatureUnit(getBaseContext());
                switch (temperatureUnit) {
                    case CELSIUS:
                        result = WeatherRepository.loadWeatherForCoordinates(getApplicationContext(), params[0], params[1], "c", sharedPreferences, editor);
                        // The coordinates are only saved when the fetch returns without throwing,
                        // after the result is in hand.
                        editor.putString("latitude", "" + params[0]);
                        editor.putString("longitude", "" + params[1]);
                        editor.commit();
                        result[0][0] = result[0][0] + "\u00B0C";
                        break;

                    case FAHRENHEIT:
                        result = WeatherRepository.loadWeatherForCoordinates(getApplicationContext(), params[0], params[1], "f", sharedPreferences, editor);
                        editor.putString("latitude", "" + params[0]);
                        editor.putString("longitude", "" + params[1]);
                        editor.commit();
                        result[0][0] = result[0][0] + "\u00B0F";
                        break;
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            } catch (Exception e){
            }
            return result;
        }

        @Override
        protected void onPostExecute(String[][] result) {
            if (result == null) {
                AnalyticsTracker.getInstance(MainActivity.this).sendEvent("Get Data", "On screen", "Failed", 12124L);
            } else {
                AnalyticsTracker.getInstance(MainActivity.this).sendEvent("Get Data", "On screen", "Success", 12124L);
                String temp = result[0][0];
                String condition = result[0][1];

                // Unlike WeatherTask, a coordinate result leaves the location-mode flags alone;
                // the broadcast receiver sets them before this task starts.
                String unit = temp.substring(temp.length() - 2);

                // Set temp
                if (unit.equals("\u00B0C")) {
                    showTemperature(temp.substring(0, temp.length() - 2), "\u00B0C", condition);
                } else {
                    showTemperature(temp.substring(0, temp.length() - 2), "\u00B0F", condition);
                }

                try {
                    // Set forecast
                    String tempMin = result[1][0];
                    String tempMax = result[1][1];
                    String tempCode = result[1][2];

                    String tempMin2 = result[2][0];
                    String tempMax2 = result[2][1];
                    String tempCode2 = result[2][2];

                    // Set pressure
                    String pressure = result[3][0];
                    String pressureUnit = result[3][1];
                    String rising = result[3][2];

                    String sunrise = result[4][0];
                    String sunset = result[4][1];
                    // Same minute padding as WeatherTask, for example "7:3 pm" becomes "7:03 pm".
                    String[] sunriseParts = sunrise.split(":|\\s");
                    String[] sunsetParts = sunset.split(":|\\s");
                    if (sunriseParts.length > 1 && sunriseParts[1].length() == 1){
                        sunrise = sunriseParts[0]+":0"+sunriseParts[1] + " " + sunriseParts[2];
                    }
                    if (sunsetParts.length > 1 && sunsetParts[1].length() == 1){
                        sunset = sunsetParts[0]+":0"+sunsetParts[1] + " " + sunsetParts[2];
                    }

                    updateForecast(tempMin, tempMax, tempCode,
                            tempMin2, tempMax2, tempCode2);
                    showPressure(pressure, pressureUnit, rising, sunrise, sunset);

                } catch (Exception exception) {
                    Log.d("Thermometer", "Error parsing: " + exception.toString());
                    exception.printStackTrace();
                }

                // Recalculate widget
                try {
                    updateWidget(temp, condition);
                    WeatherNotifier.updateNotification(
                            MainActivity.this, temp, unit);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (progressDialogInner != null) {
                    // Remove progress dialog
                    progressDialogInner.dismiss();
                }
                if (!locationLoaded) {
                    locationLoaded = true;
                } else {
                    Log.d("ThermometerNew", "shouldnt 2 show gps loc");
                }
            }
        }
    }

    /**
     * Turns the typed place text into up to 50 geocoder matches in the background. A single match
     * is saved at once, and several matches go to the picker dialog.
     */
    private class GeocodeTask extends AsyncTask<Void, Void, List<Address>> {

        private final EditText textEdit;
        private final TextView textView;
        private ProgressDialog dialog;
        Dialog locationDialog;

        public GeocodeTask(EditText text, TextView locationTextView, Dialog locationDialog) {
            textEdit = text;
            textView = locationTextView;
            this.locationDialog = locationDialog;
        }

        @Override
        protected List<Address> doInBackground(Void... params) {
            try {
                // When the platform has no geocoder, the task returns null, which onPostExecute
                // reports as a failed lookup.
                if (Geocoder.isPresent()) {
                    Geocoder geocoder = new Geocoder(MainActivity.this
                            .getApplicationContext(), Locale.getDefault());
                    // Asks for at most 50 matches in the device's locale.
                    List<Address> results = geocoder.getFromLocationName(textEdit
                            .getText().toString(), 50);

                    if (results != null) {
                        locationDialog.dismiss();
                        return results;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
            return null;
        }

        @Override
        protected void onPostExecute(List<Address> list) {
            try {
                // dialog is the spinner from onPreExecute, and locationDialog is the location
                // dialog passed in. Either may already be gone, so errors are swallowed.
                dialog.dismiss();
                locationDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
            SharedPreferences sharedPreferences = getSharedPreferences("settings", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            // The network is checked before the results are used, so an empty or null list with no
            // connection shows the no-connection message instead.
            if (!isNetworkAvailable()) {
                AppUtils.showNoConnectionMessage(MainActivity.this);
            } else {
                if (list != null) {
                    if (list.size() != 0) {
                        if (list.size() == 1) {
                            // Only one result: save as current and close dialog
                            if (sharedPreferences.getBoolean("location_by_gps", false)) {
                                editor.putBoolean("location_by_gps", false);
                                editor.putBoolean("location_follow", false);
                                editor.putBoolean("location_by_user", true);
                                editor.commit();
                            }
                            if (sharedPreferences.getBoolean("location_follow", false)) {
                                editor.putBoolean("location_by_gps", false);
                                editor.putBoolean("location_follow", false);
                                editor.putBoolean("location_by_user", true);
                                editor.commit();
                            }

                            // For a single match, the locality is stored both as the fetch key and
                            // as the label. A match without a locality gives a null value, which
                            // removes the keys.
                            editor.putString("current_location", list.get(0).getLocality());
                            editor.putString("current_location_location", list.get(0).getLocality());

                            editor.commit();
                            if (list.get(0).getLocality() != null)
                                textView.setText(list.get(0).getLocality().toUpperCase().replace("_", " "));
                            // The place is committed before updateLocation reads it to start the
                            // fetch.
                            updateLocation();
                            if (!locationLoaded) {
                                locationLoaded = true;
                            }
                            // Recalculate widget
                            sendBroadcast(new Intent("com.rennenia.thermometer.USER_LOCATION_CHANGED"));
                        } else {
                            // Show dialog
                            locationResults = list;
                            try {
                                showLocationPicker(list);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    } else {
                        if (!isNetworkAvailable()) {
                            AppUtils.showNoConnectionMessage(MainActivity.this);
                        } else {
                            Toast.makeText(MainActivity.this, getResources().
                                    getString(R.string.couldnt_get_location), Toast.LENGTH_SHORT).show();
                        }
                    }
                } else {
                    if (!isNetworkAvailable()) {
                        AppUtils.showNoConnectionMessage(MainActivity.this);
                    } else {
                        Toast.makeText(MainActivity.this, getResources().
                                getString(R.string.couldnt_get_location), Toast.LENGTH_SHORT).show();
                    }
                }
            }
            super.onPostExecute(list);
        }

        @Override
        protected void onPreExecute() {
            // The spinner is created here on the main thread before the lookup; onPostExecute
            // dismisses it.
            dialog = new ProgressDialog(MainActivity.this);
            dialog.setMessage(getResources().getString(R.string.searching));
            dialog.show();
            super.onPreExecute();
        }
    }

    /**
     * Helper that adds some animations to UI components.
     */
    public static class AnimationHelper {

        /**
         * Static flags shared by every MainActivity instance in the process. They make each hide,
         * show or shift call run its animation only when the state actually changes.
         */
        private static boolean buttonsCollapsed = true;
        private static boolean layoutShifted = false;

        /**
         * Slides the button row out only if it is currently shown. The flag is set when the
         * animation starts, not when it ends.
         */
        public static void hideButtons(
                final Context context,
                final View slideLayout,
                final View buttonsLayout,
                final Button exaButton,
                final Button likeButton,
                final Button otherAppsButton,
                final Button shareButton,
                final Button aboutButton) {
            if (!buttonsCollapsed) {
                slideLayout.startAnimation(
                        createHideButtonsAnimation(
                                context,
                                buttonsLayout,
                                exaButton,
                                likeButton,
                                otherAppsButton,
                                shareButton,
                                aboutButton));
                buttonsCollapsed = true;
            }
        }

        /**
         * Slides the button row in only if it is currently collapsed.
         */
        public static void showButtons(
                final Context context,
                final View slideLayout,
                final View buttonsLayout,
                final Button exaButton,
                final Button likeButton,
                final Button otherAppsButton,
                final Button shareButton,
                final Button aboutButton) {
            if (buttonsCollapsed) {
                slideLayout.startAnimation(
                        createShowButtonsAnimation(
                                context,
                                buttonsLayout,
                                exaButton,
                                likeButton,
                                otherAppsButton,
                                shareButton,
                                aboutButton));
                buttonsCollapsed = false;
            }
        }

        /**
         * Moves the view down only once; a second call does nothing until shiftLayoutUp runs.
         */
        public static void shiftLayoutDown(final View viewToShift) {
            if (!layoutShifted) {
                viewToShift.startAnimation(createShiftDownAnimation());
                layoutShifted = true;
            }
        }

        public static void shiftLayoutUp(final View viewToShift) {
            if (layoutShifted) {
                viewToShift.startAnimation(createShiftUpAnimation());
                layoutShifted = false;
            }
        }

        /**
         * Moves the view down by 45% of its own height over 400 ms. fillAfter keeps it there after
         * the animation ends.
         */
        private static Animation createShiftDownAnimation() {
            AnimationSet set = new AnimationSet(true);
            Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.00f, Animation.RELATIVE_TO_SELF, 0.45f
            );
            animation.setDuration(400);
            animation.setFillAfter(true);
            set.addAnimation(animation);

            new LayoutAnimationController(set, 0.25f);
            return animation;
        }

        /**
         * Slides the row right by its own width over 400 ms. At the start the row's background
         * turns transparent, and at the end four buttons turn invisible. The about button stays
         * visible so the row can be opened again.
         */
        private static Animation createHideButtonsAnimation(
                final Context context,
                final View buttonsLayout,
                final Button exaButton,
                final Button likeButton,
                final Button otherAppsButton,
                final Button shareButton,
                final Button aboutButton) {
            AnimationSet set = new AnimationSet(true);

            Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_SELF, +1.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f
            );
            animation.setDuration(400);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    buttonsLayout.setBackgroundColor(Color.TRANSPARENT);

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    exaButton.setVisibility(View.INVISIBLE);
                    likeButton.setVisibility(View.INVISIBLE);
                    otherAppsButton.setVisibility(View.INVISIBLE);
                    shareButton.setVisibility(View.INVISIBLE);
                }
            });
            set.addAnimation(animation);

            new LayoutAnimationController(set, 0.25f);
            return animation;
        }

        /**
         * Slides the row in from one parent width to the right over 400 ms. The four buttons
         * become visible at the start, and the about button gets its normal drawable at the end.
         */
        private static Animation createShowButtonsAnimation(
                final Context context,
                final View buttonsLayout,
                final Button exaButton,
                final Button likeButton,
                final Button otherAppsButton,
                final Button shareButton,
                final Button aboutButton) {
            AnimationSet set = new AnimationSet(true);

            Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
            animation.setDuration(400);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    exaButton.setVisibility(View.VISIBLE);
                    likeButton.setVisibility(View.VISIBLE);
                    otherAppsButton.setVisibility(View.VISIBLE);
                    shareButton.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    aboutButton.setBackgroundResource(R.drawable.about_btn);
                }
            });
            set.addAnimation(animation);

            return animation;
        }

        /**
         * The reverse of the shift down: from 45% of its own height back to its place over 400 ms,
         * held there by fillAfter.
         */
        private static Animation createShiftUpAnimation() {
            AnimationSet set = new AnimationSet(true);
            Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.45f, Animation.RELATIVE_TO_SELF, 0.00f
            );
            animation.setDuration(400);
            animation.setFillAfter(true);
            set.addAnimation(animation);
            new LayoutAnimationController(set, 0.25f);
            return animation;
        }
    }

}
