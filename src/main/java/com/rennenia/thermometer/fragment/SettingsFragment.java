/*
 * Settings screen that reads and writes the "settings" SharedPreferences: temperature unit, widget
 * theme, refresh interval, status-bar temperature and location mode. onActivityCreated runs
 * setupViews, which binds the views, restores each control from the stored values and attaches
 * listeners. The fragment itself listens to the unit and theme RadioGroups and the seven refresh
 * buttons. Location mode is kept as three booleans (location_by_user, location_by_gps,
 * location_follow) that the listeners write together so that one is set; permission goes through
 * LocationPermissionActivity and comes back in onActivityResult. A city search runs through
 * showSearchDialog into LocationSearchTask, which geocodes the typed name and either stores a
 * single match or opens showLocationPicker.
 */
package com.rennenia.thermometer.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.rennenia.thermometer.AddressListAdapter;
import com.rennenia.thermometer.R;
import com.rennenia.thermometer.activity.LocationPermissionActivity;
import com.rennenia.thermometer.dialog.DialogFactory;
import com.rennenia.thermometer.service.CurrentLocation;
import com.rennenia.thermometer.service.NotificationService;
import com.rennenia.thermometer.settings.SettingsStore;
import com.rennenia.thermometer.settings.TemperatureUnitLoader.TemperatureUnit;
import com.rennenia.thermometer.settings.TemperatureUnitLoader.WidgetStyle;

import java.util.List;
import java.util.Locale;

import common.lib.applib.util.AppUtils;

/**
 * Silences lint's ApplySharedPref warning, since nearly every preference write here uses commit(),
 * which writes synchronously on the calling thread.
 */
@SuppressLint("ApplySharedPref")
public class SettingsFragment extends Fragment implements RadioGroup.OnCheckedChangeListener, CompoundButton.OnCheckedChangeListener {
    /**
     * Request codes given to startActivityForResult for LocationPermissionActivity;
     * onActivityResult turns each one into one of the three location modes.
     */
    private static final int REQUEST_LOCATION_BY_USER = 101;
    private static final int REQUEST_LOCATION_BY_GPS = 102;
    private static final int REQUEST_LOCATION_BY_FOLLOW = 103;
    /**
     * Given to ActivityCompat.requestPermissions with the host activity, so the notification
     * permission result is delivered to that activity, not to this fragment.
     */
    public static final int NOTIFICATIONS_PERMISSION_REQUEST_CODE = 890;

    private RadioButton celsiusButton;
    private RadioButton fahrenheitButton;
    private RadioButton gpsLocationButton;
    private RadioButton userLocationButton;
    private RadioButton followLocationButton;
    /**
     * Handle to the "settings" file. Each setup method assigns it again, and every listener reads
     * it, so it must be set before any listener can fire.
     */
    private SharedPreferences preferences;
    private RadioButton tenMinButton;
    private RadioButton thirtyMinButton;
    private RadioButton oneHourButton;
    private RadioButton threeHourButton;
    private RadioButton sixHourButton;
    private RadioButton twelveHourButton;
    private RadioButton twentyFourHourButton;
    private RadioButton steelThemeButton;
    private RadioButton skyThemeButton;
    private CheckBox statusBarCheckBox;
    private RadioButton thermometerThemeButton;
    private TextView locationTextView;
    /**
     * Matches from the last search that returned more than one address; the picker's item click
     * indexes into this list by position, so it must hold the same list the adapter shows.
     */
    private List<Address> searchResults;
    /**
     * Built once by createPickCityDialog and reused by every search; searchDialog refers to the
     * same instance.
     */
    private Dialog pickCityDialog;

    private Dialog searchDialog;

    /**
     * Returns false while detached, so callers treat a missing activity like a missing network.
     */
    private boolean isNetworkConnected() {
        if (getActivity() == null) {
            return false;
        }
        final ConnectivityManager connMgr = (ConnectivityManager) getActivity().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo activeNetworkInfo = connMgr.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Checks only the GPS provider, not network location. It calls getActivity() directly, so it
     * must only run while the fragment is attached.
     */
    private boolean isGpsEnabled() {
        final LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        return locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    private void updateStatusBarCheckbox() {
        if (preferences.getBoolean("status_bar_temp", false)) {
            statusBarCheckBox.setChecked(true);
        } else {
            statusBarCheckBox.setChecked(false);
        }
    }

    /**
     * Either fine or coarse location is enough; returns false while detached.
     */
    private boolean hasLocationPermission() {
        return getContext() != null && (PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(
                getContext(), Manifest.permission.ACCESS_FINE_LOCATION) || PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(
                getContext(), Manifest.permission.ACCESS_COARSE_LOCATION));
    }

    /**
     * Reads the three mode flags and checks the matching radio. The checks run in order, so later
     * ones win: with location_by_user (default true) and location_by_gps both true, GPS ends up
     * checked. The listeners are attached only after the restore, so the restore itself does not
     * trigger them.
     */
    private void setupLocationSection() {
        if (getView() == null || getView().getContext() == null) {
            return;
        }
        preferences = getView().getContext().getSharedPreferences("settings", Context.MODE_PRIVATE);
        userLocationButton = getView().findViewById(R.id.settings_location_user);
        gpsLocationButton = getView().findViewById(R.id.settings_location_gps);
        followLocationButton = getView().findViewById(R.id.settings_location_follow);

        locationTextView = getView().findViewById(R.id.settings_location_user_tv);
        final Button locationButton = getView().findViewById(R.id.settings_location_user_btn);
        locationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the city search with the GPS request code; that code is used only if the
                // GPS button inside the dialog finds the permission missing.
                showSearchDialog(REQUEST_LOCATION_BY_GPS);
            }
        });
        if (preferences.getBoolean("location_by_user", true)) {
            this.gpsLocationButton.setChecked(false);
            userLocationButton.setChecked(true);
            followLocationButton.setChecked(false);

            // An empty stored locality shows the no_location text; otherwise underscores become
            // spaces, so "New_York" is shown as "New York".
            this.locationTextView.setText(preferences.getString("current_location_location", "").equals("")
                    ? getString(R.string.no_location)
                    : preferences.getString("current_location_location", "").replace("_", " "));

        }
        if (preferences.getBoolean("location_by_gps", false)) {
            this.gpsLocationButton.setChecked(true);
            userLocationButton.setChecked(false);
            // In GPS and follow mode the city label is greyed out, because the location comes from
            // the device rather than a typed name.
            locationTextView.setEnabled(false);
            this.followLocationButton.setChecked(false);
        }
        if (preferences.getBoolean("location_follow", false)) {
            this.gpsLocationButton.setChecked(false);
            userLocationButton.setChecked(false);
            locationTextView.setEnabled(false);
            followLocationButton.setChecked(true);
        }
        // Choosing user mode opens the search dialog and stores user mode straight away, before
        // any city is chosen. Unchecking the other two buttons fires their listeners with false,
        // which they ignore.
        userLocationButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    showSearchDialog(REQUEST_LOCATION_BY_GPS);
                    gpsLocationButton.setChecked(false);
                    followLocationButton.setChecked(false);
                    userLocationButton.setChecked(true);
                    locationTextView.setEnabled(true);
                    preferences.edit().putBoolean("location_by_user", true)
                            .putBoolean("location_by_gps", false)
                            .putBoolean("location_follow", false).commit();
                }
            }
        });
        // GPS mode is stored and a location fix is started only if permission is held and the GPS
        // provider is on. Otherwise it shows a toast or starts the permission activity, and the
        // code below reverts the radios to user mode without writing the flags.
        gpsLocationButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    if (hasLocationPermission()) {
                        if (isGpsEnabled()) {
                            gpsLocationButton.setChecked(true);
                            followLocationButton.setChecked(false);
                            userLocationButton.setChecked(false);
                            preferences.edit().putBoolean("location_by_user", false)
                                    .putBoolean("location_by_gps", true)
                                    .putBoolean("location_follow", false).commit();
                            updateLocation();
                            return;
                        } else
                            Toast.makeText(getActivity(), getString(R.string.gps_not_enabled), Toast.LENGTH_SHORT).show();
                    } else requestLocationPermission(REQUEST_LOCATION_BY_GPS);

                    // If the user button was unchecked, setChecked(true) fires its listener, which
                    // opens the search dialog and stores user mode.
                    gpsLocationButton.setChecked(false);
                    followLocationButton.setChecked(false);
                    userLocationButton.setChecked(true);
                }
            }
        });
        // Same flow as the GPS listener, but for follow mode; a missing permission starts the
        // permission activity with the follow request code, so onActivityResult can select follow
        // mode.
        followLocationButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    if (hasLocationPermission()) {
                        if (isGpsEnabled()) {
                            gpsLocationButton.setChecked(false);
                            followLocationButton.setChecked(true);
                            userLocationButton.setChecked(false);
                            preferences.edit().putBoolean("location_by_user", false)
                                    .putBoolean("location_by_gps", false)
                                    .putBoolean("location_follow", true).commit();
                            updateLocation();
                            return;
                        } else
                            Toast.makeText(getActivity(), getString(R.string.gps_not_enabled), Toast.LENGTH_SHORT).show();
                    } else requestLocationPermission(REQUEST_LOCATION_BY_FOLLOW);

                    gpsLocationButton.setChecked(false);
                    followLocationButton.setChecked(false);
                    userLocationButton.setChecked(true);
                }
            }
        });
    }

    /**
     * All seven refresh buttons share this fragment's CompoundButton listener; the stored
     * "refresh" value is an index from 0 to 6.
     */
    private void setupRefreshSection() {
        if (getView() == null || getView().getContext() == null) {
            return;
        }
        preferences = getView().getContext().getSharedPreferences("settings", Context.MODE_PRIVATE);

        tenMinButton = getView().findViewById(R.id.settings_10min);
        thirtyMinButton = getView().findViewById(R.id.settings_30min);
        oneHourButton = getView().findViewById(R.id.settings_1h);
        threeHourButton = getView().findViewById(R.id.settings_3h);
        sixHourButton = getView().findViewById(R.id.settings_6h);
        twelveHourButton = getView().findViewById(R.id.settings_12h);
        twentyFourHourButton = getView().findViewById(R.id.settings_24h);
        tenMinButton.setOnCheckedChangeListener(this);
        thirtyMinButton.setOnCheckedChangeListener(this);
        oneHourButton.setOnCheckedChangeListener(this);
        threeHourButton.setOnCheckedChangeListener(this);
        sixHourButton.setOnCheckedChangeListener(this);
        twelveHourButton.setOnCheckedChangeListener(this);
        twentyFourHourButton.setOnCheckedChangeListener(this);

        // The 10-minute option is hidden where AppUtils reports it is not supported; onStart
        // checks this again each time the fragment starts.
        if (!AppUtils.supportsTenMinRefresh(getView().getContext())) {
            tenMinButton.setVisibility(View.GONE);
        } else {
            tenMinButton.setVisibility(View.VISIBLE);
        }
        // The default index 2 selects the one-hour button when nothing has been stored.
        selectRefreshRadio(preferences.getInt("refresh", 2));

    }

    /**
     * Has no null check on getView(), so it depends on being called from onActivityCreated, after
     * onCreateView has produced the layout.
     */
    private void setupViews() {
        preferences = getView().getContext().getSharedPreferences("settings", Context.MODE_PRIVATE);
        final RadioGroup themeGroup = getView().findViewById(R.id.settings_themes);
        // The theme group listener is attached before selectThemeRadio runs in onActivityCreated,
        // so restoring the theme fires onCheckedChanged and writes the same value back.
        themeGroup.setOnCheckedChangeListener(this);
        steelThemeButton = getView().findViewById(R.id.settings_theme_steel);
        skyThemeButton = getView().findViewById(R.id.settings_theme_sky);
        thermometerThemeButton = getView().findViewById(R.id.settings_theme_thermometer);
        statusBarCheckBox = getView().findViewById(R.id.settings_status_bar_cbx);
        updateStatusBarCheckbox();

        // The setting is saved and the notification service refreshed only when POST_NOTIFICATIONS
        // is granted. Otherwise, on API 33 and up, the permission is requested, and the checkbox
        // keeps its new state without being saved.
        statusBarCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(getContext(), Manifest.permission.POST_NOTIFICATIONS)) {
                    SettingsStore.setStatusBarTempEnabled(getContext(), isChecked);
                    NotificationService.updateService(getContext());
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                        ActivityCompat.requestPermissions(getActivity(),
                                new String[]{Manifest.permission.POST_NOTIFICATIONS},
                                NOTIFICATIONS_PERMISSION_REQUEST_CODE);
                }

            }
        });

        final RadioGroup unitGroup = getView().findViewById(R.id.settings_units);
        celsiusButton = getView().findViewById(R.id.settings_unit_celsius);
        fahrenheitButton = getView().findViewById(R.id.settings_unit_fahrenheit);
        // Restored before the group listener is attached, so restoring the unit does not write it
        // back.
        selectUnitRadio();
        unitGroup.setOnCheckedChangeListener(this);

        setupLocationSection();
        setupRefreshSection();
    }

    /**
     * The activity result arrives in onActivityResult with this same request code.
     */
    private void requestLocationPermission(int requestCode) {
        startActivityForResult(new Intent(getActivity(), LocationPermissionActivity.class),
                requestCode);
    }

    private void selectUnitRadio() {
        // "unit" holds an enum ordinal with default 0; a stored value outside the enum range would
        // throw ArrayIndexOutOfBoundsException here.
        final TemperatureUnit unit = TemperatureUnit
                .values()[preferences.getInt("unit", 0)];
        switch (unit) {
            case CELSIUS:
                celsiusButton.setChecked(true);
                break;
            case FAHRENHEIT:
                fahrenheitButton.setChecked(true);
                break;
            default:
                break;
        }
    }

    /**
     * Checks exactly one of the seven buttons for indexes 0 to 6; any other value leaves all seven
     * unchecked.
     */
    private void selectRefreshRadio(int refresh) {
        // fall back to 30 minutes when the 10 minute interval is not available
        if (!AppUtils.supportsTenMinRefresh(getContext()) && refresh == 0) {
            // When 10 minutes is unsupported, a stored 0 is rewritten to 1 (30 minutes)
            // asynchronously with apply().
            preferences.edit().putInt("refresh", 1).apply();
            refresh = 1;
        }
        // Each setChecked here that changes a button's state fires onCheckedChanged. Unchecks are
        // ignored there, and the button that becomes checked commits its own index and calls this
        // method again. That nested call changes nothing, so it fires no listener and the calls
        // stop.
        tenMinButton.setChecked(refresh == 0);
        thirtyMinButton.setChecked(refresh == 1);
        oneHourButton.setChecked(refresh == 2);
        threeHourButton.setChecked(refresh == 3);
        sixHourButton.setChecked(refresh == 4);
        twelveHourButton.setChecked(refresh == 5);
        twentyFourHourButton.setChecked(refresh == 6);
    }

    private void selectThemeRadio() {
        // "theme" holds a WidgetStyle ordinal, with 2 as the default when nothing is stored.
        final WidgetStyle style = WidgetStyle
                .values()[preferences.getInt("theme", 2)];
        switch (style) {
            case STEEL:
                steelThemeButton.setChecked(true);
                break;
            case THERMOMETER:
                thermometerThemeButton.setChecked(true);
                break;
            case SKY:
                skyThemeButton.setChecked(true);
                break;
            default:
                break;
        }
    }

    /**
     * Builds a fresh picker dialog on each call. The adapter shows the addresses passed in, but
     * clicks read searchResults, so the caller assigns that field to the same list first.
     */
    private void showLocationPicker(List<Address> addresses) {
        final Dialog dialog = DialogFactory.createPickLocationDialog(getContext());
        final ListView list = dialog.findViewById(R.id.pick_localization_list);

        list.setAdapter(new AddressListAdapter(getActivity(), addresses));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

                // If GPS or follow mode was stored, it is switched to user mode. Both blocks share
                // one editor, so later commits also write any values already put.
                final SharedPreferences prefs = getActivity().getSharedPreferences(
                        "settings", Context.MODE_PRIVATE);
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefs.getBoolean("location_by_gps", false)) {
                    prefsEditor.putBoolean("location_by_gps", false);
                    prefsEditor.putBoolean("location_by_user", true);
                    prefsEditor.commit();
                }
                if (prefs.getBoolean("location_follow", false)) {
                    prefsEditor.putBoolean("location_by_gps", false);
                    prefsEditor.putBoolean("location_follow", false);
                    prefsEditor.putBoolean("location_by_user", true);
                    prefsEditor.commit();
                }

                Log.d("ThermometerNew",
                        "Clicked on :" + searchResults.get(position).getAddressLine(0)
                                + ", name: "
                                + searchResults.get(position).getAddressLine(0));

                // current_location gets the first address line, while current_location_location
                // gets the locality. The label uses the locality and is updated only when it is
                // not null.
                prefsEditor.putString("current_location", searchResults.get(position).getAddressLine(0));
                prefsEditor.putString("current_location_location", searchResults.get(position).getLocality());
                prefsEditor.commit();

                if (searchResults.get(position).getLocality() != null)
                    locationTextView
                            .setText(searchResults.get(position).getLocality().replace("_", " "));

                // Unchecking the GPS and follow radios fires their listeners with false, which
                // they ignore.
                gpsLocationButton.setChecked(false);
                userLocationButton.setChecked(true);
                followLocationButton.setChecked(false);
                // Announces the new user location to other components; skipped when the fragment
                // is detached.
                if (getContext() != null) {
                    getContext().sendBroadcast(new Intent("com.rennenia.thermometer.USER_LOCATION_CHANGED"));
                }
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * With a network it starts CurrentLocation; without one it opens the wireless settings
     * instead, so no fix is attempted.
     */
    private void updateLocation() {
        if (getActivity() != null) {
            if (isNetworkConnected()) {
                CurrentLocation.startIfNeeded(getActivity());
            } else AppUtils.openWirelessSettings(getActivity());
        }
    }

    /**
     * tenMinButton is bound by setupRefreshSection during onActivityCreated, which runs before
     * onStart, so it is not null here.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (!AppUtils.supportsTenMinRefresh(getContext())) {
            tenMinButton.setVisibility(View.GONE);
        } else {
            tenMinButton.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Builds the dialog only once. requestWindowFeature must come before setContentView, because
     * Android throws once content has been added to the window.
     */
    public void createPickCityDialog() {
        if (pickCityDialog == null) {
            pickCityDialog = new Dialog(getContext()) {
                @Override
                public void dismiss() {
                    super.dismiss();
                }

                @Override
                public void onBackPressed() {
                    super.onBackPressed();
                }
            };

            pickCityDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            pickCityDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            pickCityDialog.setContentView(R.layout.pick_city_dialog);
        }
    }

    /**
     * Checks the radios first and then commits all three flags. Because setChecked fires the
     * listeners from setupLocationSection when a button's state changes, checking GPS or follow
     * here can also run that button's own permission and GPS checks and writes before this commit.
     */
    public void setLocationSelection(final boolean user, final boolean gps, final boolean follow) {
        gpsLocationButton.setChecked(gps);
        userLocationButton.setChecked(user);
        followLocationButton.setChecked(follow);

        preferences.edit()
                .putBoolean("location_follow", follow)
                .putBoolean("location_by_gps", gps)
                .putBoolean("location_by_user", user)
                .commit();
    }

    /**
     * Setting the checkbox fires its listener, which saves the value again and refreshes the
     * service once more if notification permission is held.
     */
    public void setStatusBarNotification(final boolean enabled) {
        SettingsStore.setStatusBarTempEnabled(getContext(), enabled);
        statusBarCheckBox.setChecked(enabled);
        NotificationService.updateService(getContext());
    }

    /**
     * The dialog is reused, so each call replaces the listeners set by the previous call.
     * requestCode is used only when the GPS button inside the dialog finds the permission missing.
     */
    public void showSearchDialog(final int requestCode) {
        if (getActivity() == null) {
            return;
        }
        createPickCityDialog();
        searchDialog = pickCityDialog;
        searchDialog.setCanceledOnTouchOutside(false);

        final SharedPreferences prefs = getActivity().getSharedPreferences(
                "settings", Context.MODE_PRIVATE);

        final EditText locationInput = searchDialog.findViewById(R.id.location_dialog_et);
        locationInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // Keeps the keyboard open whenever the city field has focus.
                    searchDialog.getWindow().setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });

        final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(locationInput, InputMethodManager.SHOW_IMPLICIT);

        final Button searchGPSButton = searchDialog
                .findViewById(R.id.location_dialog_search_gps);
        // GPS mode is written before any checks. It is kept when the fix starts, when the wireless
        // settings open, or when the permission activity is launched. If GPS is off, the flags
        // below reset it to user mode and the radios revert.
        searchGPSButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checking the GPS radio fires its own listener when its state changes, which
                // repeats the permission and GPS checks.
                gpsLocationButton.setChecked(true);
                SharedPreferences.Editor prefsEditor = prefs.edit();
                prefsEditor.putBoolean("location_by_gps", true);
                prefsEditor.putBoolean("location_by_user", false);
                prefsEditor.commit();
                if (!isGpsEnabled()) {
                    Toast.makeText(getActivity(), getString(R.string.gps_not_enabled), Toast.LENGTH_SHORT).show();
                    gpsLocationButton.setChecked(false);
                    followLocationButton.setChecked(false);
                    userLocationButton.setChecked(true);
                } else {
                    if (hasLocationPermission()) {
                        if (isGpsEnabled()) {
                            if (isNetworkConnected()) {
                                // The dialog is dismissed before the location update starts or the
                                // wireless settings open, so it is not left over the next screen.
                                searchDialog.dismiss();
                                updateLocation();
                            } else {
                                searchDialog.dismiss();
                                AppUtils.openWirelessSettings(getActivity());
                            }
                            return;
                        } else {
                            Toast.makeText(getActivity(), getString(R.string.gps_not_enabled), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        searchDialog.dismiss();
                        // The permission result comes back in onActivityResult with this code.
                        requestLocationPermission(requestCode);
                        return;
                    }
                }
                // Reached only when GPS is off (or turned off between the two checks): user mode
                // is restored in storage.
                prefsEditor.putBoolean("location_by_user", true);
                prefsEditor.putBoolean("location_by_gps", false);
                prefsEditor.putBoolean("location_follow", false);
                prefsEditor.commit();

            }
        });

        searchDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                dialogInterface.dismiss();
            }
        });
        // The search button's listener is attached after show(); findViewById still works because
        // the content view was set when the dialog was built.
        searchDialog.show();
        final Button searchButton = searchDialog.findViewById(R.id.location_dialog_search);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isNetworkConnected()) {
                    // Only an empty field is rejected; a field of spaces goes on to the geocoder.
                    if (locationInput.getText().toString().equals("")) {
                        Toast.makeText(getActivity(), getString(R.string.no_location), Toast.LENGTH_SHORT)
                                .show();
                    } else {
                        locationInput.getText().toString().replace(" ", "");
                        // execute() returns at once, so the next line shows the locality stored
                        // before this search. The task updates the label itself when it finishes.
                        new LocationSearchTask(locationInput, null, searchDialog).execute();
                        locationTextView.setText(prefs.getString("current_location_location", "").replace("_", " "));
                    }
                } else {
                    AppUtils.openWirelessSettings(getActivity());
                }
            }
        });
    }

    /**
     * setupViews must run first, because selectThemeRadio uses the theme buttons it binds.
     */
    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        setupViews();
        selectThemeRadio();
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Acts only if the permission activity reported RESULT_OK and a location permission is now
        // held. For example, REQUEST_LOCATION_BY_FOLLOW gives setLocationSelection(false, false,
        // true) and then a location update.
        if (resultCode == Activity.RESULT_OK && hasLocationPermission()) {
            if (requestCode == REQUEST_LOCATION_BY_USER || requestCode == REQUEST_LOCATION_BY_GPS
                    || requestCode == REQUEST_LOCATION_BY_FOLLOW) {
                setLocationSelection(requestCode == REQUEST_LOCATION_BY_USER, requestCode == REQUEST_LOCATION_BY_GPS, requestCode == REQUEST_LOCATION_BY_FOLLOW);
                updateLocation();
            }
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        // Inflated without attaching to the container; all lookups happen later through getView().
        return inflater.inflate(R.layout.fragment_settings_layout, container, false);
    }

    /**
     * Handles the seven refresh buttons. Unchecks are ignored; a check stores that button's index,
     * and selectRefreshRadio then clears the other six and applies the 10-minute fallback.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        SharedPreferences.Editor editor = preferences.edit();
        if (isChecked) {
            switch (buttonView.getId()) {
                case R.id.settings_10min:
                    editor.putInt("refresh", 0);
                    break;
                case R.id.settings_30min:
                    editor.putInt("refresh", 1);
                    break;
                case R.id.settings_1h:
                    editor.putInt("refresh", 2);
                    break;
                case R.id.settings_3h:
                    editor.putInt("refresh", 3);
                    break;
                case R.id.settings_6h:
                    editor.putInt("refresh", 4);
                    break;
                case R.id.settings_12h:
                    editor.putInt("refresh", 5);
                    break;
                case R.id.settings_24h:
                    editor.putInt("refresh", 6);
                    break;
            }
            editor.commit();
            selectRefreshRadio(preferences.getInt("refresh", 2));//oneHourButton checked  2
        }
    }

    /**
     * Dispatches on the group's id. An unmatched checkedId, such as -1 when a group is cleared,
     * stores the default CELSIUS or STEEL ordinal.
     */
    @Override
    public void onCheckedChanged(final RadioGroup group, final int checkedId) {
        final SharedPreferences.Editor editor = preferences.edit();
        switch (group.getId()) {
            case R.id.settings_units:
                TemperatureUnit unit = TemperatureUnit.CELSIUS;
                switch (checkedId) {
                    case R.id.settings_unit_celsius:
                        unit = TemperatureUnit.CELSIUS;
                        break;
                    case R.id.settings_unit_fahrenheit:
                        unit = TemperatureUnit.FAHRENHEIT;
                        break;
                    default:
                        break;
                }
                editor.putInt("unit", unit.ordinal());
                break;
            case R.id.settings_themes:
                WidgetStyle style = WidgetStyle.STEEL;
                switch (checkedId) {
                    case R.id.settings_theme_steel:
                        style = WidgetStyle.STEEL;
                        break;
                    case R.id.settings_theme_thermometer:
                        style = WidgetStyle.THERMOMETER;
                        break;
                    case R.id.settings_theme_sky:
                        style = WidgetStyle.SKY;
                        break;
                    default:
                        break;
                }
                editor.putInt("theme", style.ordinal());
                break;
            // These cases store a refresh index and re-sync the buttons the same way the button
            // listener does.
            case R.id.settings_10min:
                editor.putInt("refresh", 0);
                selectRefreshRadio(0);
                break;
            case R.id.settings_30min:
                editor.putInt("refresh", 1);
                selectRefreshRadio(1);
                break;
            case R.id.settings_1h:
                editor.putInt("refresh", 2);
                selectRefreshRadio(2);
                break;
            case R.id.settings_3h:
                editor.putInt("refresh", 3);
                selectRefreshRadio(3);
                break;
            case R.id.settings_6h:
                editor.putInt("refresh", 4);
                selectRefreshRadio(4);
                break;
            case R.id.settings_12h:
                editor.putInt("refresh", 5);
                selectRefreshRadio(5);
                break;
            case R.id.settings_24h:
                editor.putInt("refresh", 6);
                selectRefreshRadio(6);
                break;
        }
        // Always commits; if no case matched, the editor is empty and nothing changes.
        editor.commit();
    }

    /**
     * Geocodes the typed city name off the UI thread. onPreExecute shows a progress dialog,
     * doInBackground asks for up to 50 matches, and onPostExecute stores a single match or opens
     * the picker for several.
     */
    private class LocationSearchTask extends AsyncTask<Void, Void, List<Address>> {
        private final EditText input;
        Dialog dialog;
        private ProgressDialog progressDialog;

        public LocationSearchTask(EditText input, TextView okButton, Dialog dialog) {
            this.input = input;
            this.dialog = dialog;
        }

        @Override
        protected List<Address> doInBackground(Void... params) {
            getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);
            try {
                // The Geocoder uses the device's default locale. Any exception, such as an
                // IOException from a failed lookup, is caught, and the method returns null.
                Geocoder geocoder = new Geocoder(getContext(), Locale.getDefault());
                List<Address> result = geocoder.getFromLocationName(input.getText().toString(),
                        50);

                if (result != null) {
                    dialog.dismiss();
                    return result;
                }
            } catch (Exception  e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(List<Address> result) {
            // Dismissal failures are caught so that the result below is still processed.
            try {
                progressDialog.dismiss();
                dialog.dismiss();
            } catch (Exception  e) {
                e.printStackTrace();
            }
            // If the network dropped during the search, nothing is stored and the wireless
            // settings open.
            if (!isNetworkConnected()) {
                AppUtils.openWirelessSettings(getActivity());
                return;
            }
            SharedPreferences prefs = getActivity().getSharedPreferences(
                    "settings", Context.MODE_PRIVATE);
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (result != null) {
                Log.d("ThermometerNew", "Result size: " + result.size());
                if (result.size() != 0) {
                    // With exactly one match, it is stored directly and user mode is forced.
                    // Unlike the picker, both current_location and current_location_location get
                    // the locality here.
                    if (result.size() == 1) {
                        if (prefs.getBoolean("location_by_gps", false)) {
                            prefsEditor.putBoolean("location_by_gps", false);
                            prefsEditor.putBoolean("location_follow", false);
                            prefsEditor.putBoolean("location_by_user", true);
                            prefsEditor.commit();
                        }
                        if (prefs.getBoolean("location_follow", false)) {
                            prefsEditor.putBoolean("location_by_gps", false);
                            prefsEditor.putBoolean("location_follow", false);
                            prefsEditor.putBoolean("location_by_user", true);
                            prefsEditor.commit();
                        }
                        prefsEditor.putString("current_location", result.get(0).getLocality());
                        prefsEditor.putString("current_location_location", result.get(0).getLocality());
                        prefsEditor.commit();
                        if (result.get(0).getLocality() != null)
                            locationTextView.setText(result.get(0).getLocality().replace("_", " "));

                        gpsLocationButton.setChecked(false);
                        userLocationButton.setChecked(true);
                        followLocationButton.setChecked(false);
                        if (getContext() != null) {
                            getContext().sendBroadcast(new Intent("com.rennenia.thermometer.USER_LOCATION_CHANGED"));
                        }
                    } else {
                        // Several matches are kept in searchResults before the picker opens,
                        // because the picker's click handler reads that field by position.
                        searchResults = result;
                        try {
                            showLocationPicker(result);
                        } catch (Exception e) {
                            e.printStackTrace();
                            return;
                        }
                    }
                } else {
                    // An empty result and a null result are handled the same way: wireless
                    // settings if offline, otherwise a could-not-get-location toast.
                    if (!isNetworkConnected()) {
                        AppUtils.openWirelessSettings(getActivity());
                    } else {
                        Toast.makeText(getActivity(), getString(R.string.couldnt_get_location),
                                Toast.LENGTH_SHORT).show();
                    }
                }
            } else {
                if (!isNetworkConnected()) {
                    AppUtils.openWirelessSettings(getActivity());
                } else {
                    Toast.makeText(getActivity(), getString(R.string.couldnt_get_location),
                            Toast.LENGTH_SHORT).show();
                }
            }
            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground; the dialog is dismissed in
            // onPostExecute.
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage(getString(R.string.searching));
            progressDialog.show();
            super.onPreExecute();
        }
    }

}
