/*
 * Obtains one device location fix as a short-lived foreground service, turns it into place names
 * and broadcasts the result within this package as GPS_LOCATION_CHANGED. onStartCommand sets the
 * static running flag, registers for GPS and network updates, arms a 40-second timeout and enters
 * the foreground. The first fix in onLocationChanged stops updates, stores the coordinates in
 * static fields and hands reverse geocoding and the broadcast to a worker thread, which then stops
 * the service. If no fix arrives, the timeout broadcasts timer_expired and stops the service
 * instead. Receivers read the chosen place name with getLocationName.
 */
package com.rennenia.thermometer.service;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.rennenia.thermometer.settings.WeatherNotifier;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class CurrentLocation extends Service implements LocationListener {

    private LocationManager locationManager;
    /**
     * Written in onLocationChanged and read by the worker thread it starts; they keep the last fix
     * after the service stops.
     */
    public static double latitude;
    public static double longitude;
    /**
     * These four are filled by reverseGeocode on the worker thread and sent as the city, subadmin,
     * admin and country extras. Any value the geocoder leaves null stays null.
     */
    private String city;
    private String subAdminArea;
    private String adminArea;
    private String country;
    private Timer timer;
    private TimeoutTask timeoutTask;
    /**
     * Set in onStartCommand and cleared in onDestroy, so it is true from the first start command
     * until destruction; startIfNeeded checks it to avoid starting the service a second time.
     */
    private static boolean running = false;

    /**
     * On Android O and later a service started this way must call startForeground soon after,
     * which onStartCommand does.
     */
    public static void startIfNeeded(Context context) {
        if (!isRunning()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(new Intent(context, CurrentLocation.class));
            } else {
                context.startService(new Intent(context, CurrentLocation.class));
            }
        }
    }

    /**
     * Runs when no fix arrived in time. Its broadcast carries only timer_expired and no
     * coordinates, and the service then stops itself.
     */
    private class TimeoutTask extends TimerTask {

        @Override
        public void run() {
            Intent intent = new Intent("com.rennenia.thermometer.GPS_LOCATION_CHANGED");
            intent.setPackage(getPackageName());
            intent.putExtra("timer_expired", true);
            sendBroadcast(intent);
            stopSelf();
        }
    }

    private void startTimeout() {
        // A second start before the first fix replaces the timeout, so onDestroy cancels the only
        // one.
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        timeoutTask = new TimeoutTask();
        // 40000 ms is 40 seconds, counted from the start command.
        timer.schedule(timeoutTask, 40000);
    }

    /**
     * Makes at most two attempts: an I/O failure leaves addresses null, so the loop tries once
     * more. Once a call returns any list, addresses is no longer null and the loop ends. With an
     * empty list, get(0) throws, the exception is caught, and the name fields keep their previous
     * values.
     */
    private void reverseGeocode(double latitude, double longitude) {
        Geocoder geocoder = new Geocoder(this, Locale.getDefault());

        List<Address> addresses = null;
        int counter = 0;
        while (addresses == null && counter < 2) {
            try {
                addresses = geocoder.getFromLocation(latitude, longitude, 1);

                Address address = addresses.get(0);

                // Stores the locality under current_location, the key the notification service
                // reads to fetch weather by city name.
                SharedPreferences preferences = getApplicationContext().getSharedPreferences("settings", MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();

                city = address.getLocality();
                subAdminArea = address.getSubAdminArea();
                adminArea = address.getAdminArea();
                country = address.getCountryName();

                // commit writes synchronously, and this editor is used only for this one key.
                editor.putString("current_location", city).commit();

                Log.d("Thermometer", "Admin area: " + address.getAdminArea());
                Log.d("Thermometer", "Country name: " + address.getCountryName());
                Log.d("Thermometer", "Postal coe: " + address.getPostalCode());
                Log.d("Thermometer", "Subadmin area: " + address.getSubAdminArea());
                Log.d("Thermometer", "Locality: " + address.getLocality());
                Log.d("Thermometer", "SubThroughfare: " + address.getSubThoroughfare());
                Log.d("Thermometer", "Admin area: " + address.getAdminArea());
            } catch (IOException ioException) {
                // Catch network or other I/O problems
                ioException.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            counter++;
        }
    }

    /**
     * Picks the most specific name that is present and trims it: city, then subadmin area, then
     * admin area, then country. For example, with city null and subadmin " Kent ", the result is
     * "Kent". With all four null, the result is the empty string.
     */
    public static String getLocationName(Intent intent) {
        Bundle extras = intent.getExtras();
        String city = extras.getString("city");
        String area = extras.getString("subadmin");
        String admin = extras.getString("admin");
        String country = extras.getString("country");

        if (city != null) {
            return city.trim();
        }
        if (area != null) {
            return area.trim();
        }
        if (admin != null) {
            return admin.trim();
        }
        if (country != null) {
            return country.trim();
        }
        return "";
    }

    private void requestUpdates() {
        // Without the coarse location permission nothing is requested, no fix comes, and only the
        // timeout ends the service.
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            if (locationManager != null) {
                // Zero minimum time and distance request every update. Each request is wrapped in
                // try: with only approximate location granted the GPS request is refused, and the
                // network request still goes out.
                try {
                    locationManager.requestLocationUpdates(
                            LocationManager.GPS_PROVIDER,
                            0,
                            0, this);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    locationManager.requestLocationUpdates(
                            LocationManager.NETWORK_PROVIDER,
                            0,
                            0, this);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static boolean isRunning() {
        return running;
    }

    /**
     * Does nothing when requestUpdates never obtained a manager. Removing the listener ends
     * further onLocationChanged calls.
     */
    private void stopUpdates() {
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        Log.d("Thermometer", "GPS Service destroyed");
        stopUpdates();
        // timeoutTask is set together with timer in startTimeout, so it is non-null here.
        // Cancelling both keeps the timeout from broadcasting timer_expired after the service is
        // gone.
        if (timer != null) {
            timer.cancel();
            timeoutTask.cancel();
        }
        running = false;
        super.onDestroy();
    }

    @Override
    public void onLocationChanged(Location location) {
        // Logs which provider, GPS or network, delivered the fix.
        Log.d("Thermometer", location.getProvider());
        // Only the first fix is reported, so updates stop here: a second fix would overwrite the
        // static fields that the worker thread reads and start another thread.
        stopUpdates();
        latitude = location.getLatitude();
        longitude = location.getLongitude();

        Log.d("Thermometer", "Obtained location");

        // Geocoder lookups block on I/O, so geocoding and the broadcast run on a separate thread
        // rather than on the thread that delivers location callbacks. The broadcast is built after
        // reverseGeocode returns, so the name extras hold its result.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                reverseGeocode(latitude, longitude);
                // setPackage keeps this broadcast within the app; NotificationService listens for
                // this action.
                Intent intent = new Intent("com.rennenia.thermometer.GPS_LOCATION_CHANGED");
                intent.setPackage(getPackageName());
                intent.putExtra("latitude", latitude);
                intent.putExtra("longitude", longitude);
                intent.putExtra("city", city);
                intent.putExtra("subadmin", subAdminArea);
                intent.putExtra("admin", adminArea);
                intent.putExtra("country", country);
                sendBroadcast(intent);
                // Stopping here runs onDestroy, which cancels the timeout that is still pending.
                stopSelf();
            }
        });
        thread.start();
    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Set first, so startIfNeeded calls made from here on return without starting the service
        // again.
        running = true;

        requestUpdates();
        startTimeout();

        // Id 997 is this service's own foreground notification.
        startForeground(997, WeatherNotifier.foregroundNotification(this));

        return super.onStartCommand(intent, flags, startId);
    }
}
