/*
 * Tests getting the weather from a GPS fix, picked once from the place dialog or followed in the
 * background. Each test grants or denies the location permissions and turns the GPS provider on or
 * off on the shadow LocationManager, then launches the main screen. When the app asks Android to
 * start a service, runStartedService runs it by hand, so that simulated fixes reach
 * CurrentLocation. Results are checked in the main screen's views, the NotificationService
 * notification, the requests the test server recorded and the saved settings. Both services keep
 * static running flags: @Before resets them, and @After destroys every service a test started, so
 * no test inherits another's state.
 */
package com.rennenia.thermometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.rennenia.thermometer.activity.LocationPermissionActivity;
import com.rennenia.thermometer.activity.MainActivity;
import com.rennenia.thermometer.service.CurrentLocation;
import com.rennenia.thermometer.service.NotificationService;
import com.rennenia.thermometer.settings.SettingsStore;
import com.rennenia.thermometer.settings.TemperatureUnitLoader.LocationMode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/** Jobs 4 and 5: weather by GPS from the place dialog, and follow mode in the background. */
public class LocationByGpsTest extends AppTestBase {

    /**
     * Controllers of the services started by runStartedService, in start order; the follow-mode
     * test relies on index 0 being NotificationService and index 1 its CurrentLocation.
     */
    private final List<ServiceController<?>> services = new ArrayList<>();
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * CurrentLocation's flag is private, so it is reached by reflection, and set with a null
     * receiver because the field is static.
     */
    @Before
    public void servicesNotRunning() throws Exception {
        NotificationService.running = false;
        Field running = CurrentLocation.class.getDeclaredField("running");
        running.setAccessible(true);
        running.set(null, false);
    }

    /**
     * JUnit runs this after each test, including one that failed an assertion, so services left by
     * a failing test are destroyed too.
     */
    @After
    public void destroyServices() {
        // The services keep static running flags; destroying them clears those for later tests.
        for (ServiceController<?> s : services) {
            s.destroy();
        }
    }

    /** Runs the service the app asked Android to start, as Android would. */
    private <T extends android.app.Service> T runStartedService(Class<T> type) {
        // getNextStartedService takes the oldest start the app asked for; if none was asked, the
        // intent is null and the test fails at getComponent. The class check catches a start of
        // the wrong service before it runs.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // create() then startCommand(flags 0, startId 1) plays Android's onCreate then
        // onStartCommand; keeping the controller lets a test start the same service again or
        // destroy it.
        ServiceController<T> controller = Robolectric.buildService(type, intent).create().startCommand(0, 1);
        services.add(controller);
        return controller.get();
    }

    /**
     * Builds a GPS-provider fix carrying both the current wall-clock time and the elapsed-realtime
     * clock, the two timestamps a Location holds; e.g. fix(59.91, 10.75) is the Oslo fix below.
     */
    private static Location fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    /** The place in NotificationService's notification. */
    private String notifiedPlace() {
        // Looks up the posted notification by its id; null means nothing is posted yet, so waitFor
        // conditions can poll this before the service has notified.
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(2975345);
        return n == null ? null : n.extras.getString(Notification.EXTRA_TEXT);
    }

    /**
     * Opens the place dialog with the main screen's location button, then presses the dialog's GPS
     * item; the dialog is found as the latest one Robolectric saw.
     */
    private void gpsButton(MainActivity a) {
        a.findViewById(R.id.main_localization_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.location_dialog_search_gps).performClick();
    }

    /**
     * The steps share one activity and run in order: no permission, permission with GPS off, GPS
     * on, then the timeout broadcast.
     */
    @Test
    public void gpsButtonAsksPermissionThenGpsThenFetchesForTheFix() throws Exception {
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        MainActivity a = launchMain().get();

        // No location permission: the permission screen, for a result.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // The place dialog is already the latest dialog right after this launch, so only its GPS
        // item is pressed.
        ShadowDialog.getLatestDialog().findViewById(R.id.location_dialog_search_gps).performClick();
        // Read from the activity's shadow, not the application's, as the activity itself asked for
        // a result.
        ShadowActivity.IntentForResult asked = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(LocationPermissionActivity.class.getName(), asked.intent.getComponent().getClassName());

        // Permission, GPS off: the dialog offering to turn it on.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // From here the permission is held, so the provider state alone decides between the offer
        // to turn GPS on and starting CurrentLocation.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        gpsButton(a);
        AlertDialog gpsOff = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(gpsOff.isShowing());
        assertEquals(a.getString(R.string.gps_not_enabled_mes), shadowOf(gpsOff).getMessage().toString());
        // Declining closes the offer; the next press meets GPS turned on.
        gpsOff.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

        // GPS on: CurrentLocation runs; its fix is named by the geocoder and the weather fetched.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        gpsButton(a);
        // Must run before simulateLocation, as the shadow LocationManager hands a fix only to
        // listeners already registered.
        runStartedService(CurrentLocation.class);
        shadowOf(lm).simulateLocation(fix(59.91, 10.75));
        TextView place = a.findViewById(R.id.main_localization);
        TextView temperature = a.findViewById(R.id.temperature_tv);
        // The place is named after simulateLocation returns, so the test waits; the label shows
        // "OSLO" in upper case while the settings keep "Oslo".
        waitFor(() -> temperature.getText().length() > 0 && place.getText().toString().equals("OSLO"));
        // Only leading digits are matched, "lat=59.9" and "lon=10.7", so the check holds however
        // many decimals the request carries.
        assertTrue(server.requests().stream().anyMatch(r -> r.contains("classic?lat=59.9") && r.contains("lon=10.7")));
        SharedPreferences p = SettingsStore.getPreferences(app);
        assertEquals("Oslo", p.getString("current_location_location", ""));
        // Picking GPS from the dialog stores the static GPS mode, not follow mode.
        assertEquals(LocationMode.GPS_STATIC_LOCATION, SettingsStore.getLocationMode(app));

        // No fix within 40 s: CurrentLocation's timeout broadcast shows the location error.
        Intent timeout = new Intent("com.rennenia.thermometer.GPS_LOCATION_CHANGED")
                .setPackage(app.getPackageName()).putExtra("timer_expired", true);
        // setPackage keeps this broadcast inside the app; the timer_expired extra takes the same
        // path as a real timeout without waiting 40 s.
        app.sendBroadcast(timeout);
        // The receiver runs on the main looper, so it must be idled before the views are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(a.getString(R.string.couldnt_get_location),
                ((TextView) a.findViewById(R.id.temperature_unknown_tv)).getText().toString());
        // The error layout replaces the temperature: one is visible and the other gone.
        assertEquals(View.VISIBLE, a.findViewById(R.id.temperature_unknown_layout).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.temperature_tv_layout).getVisibility());
    }

    /**
     * Same end as the test above, but GPS is turned on from the dialog's positive button by way of
     * the location settings screen.
     */
    @Test
    public void gpsTurnedOnFromTheDialogFetchesForTheFix() throws Exception {
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        MainActivity a = launchMain().get();
        gpsButton(a);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work the click posted, so the settings start is queued before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult asked = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, asked.intent.getAction());

        // Back from the location settings with GPS on: the fix is named and its weather fetched.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The fix is still expected to be fetched with RESULT_CANCELED, the code coming back from
        // the settings screen here, so what counts is that GPS is now on.
        shadowOf(a).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
        runStartedService(CurrentLocation.class);
        shadowOf(lm).simulateLocation(fix(59.91, 10.75));
        // text(a, id) gives a view's text as a String; the same Oslo checks as above.
        waitFor(() -> text(a, R.id.temperature_tv).length() > 0 && text(a, R.id.main_localization).equals("OSLO"));
    }

    /**
     * Follow mode with the status-bar temperature on and refresh interval 1; the test steps the
     * main looper 30 minutes between refreshes.
     */
    @Test
    public void followModeLocatesAndFetchesAtEachRefresh() throws Exception {
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        SettingsStore.setLocationMode(app, LocationMode.FOLLOW_LOCATION);
        SettingsStore.setStatusBarTempEnabled(app, true);
        SettingsStore.setRefreshInterval(app, 1);

        // updateService asks Android to start NotificationService, which asks for CurrentLocation
        // in turn, so the two runStartedService calls must come in this order.
        NotificationService.updateService(app);
        runStartedService(NotificationService.class);
        CurrentLocation locator = runStartedService(CurrentLocation.class);
        // Started a second time before its first fix, as when follow mode is set in settings.
        Field timer = CurrentLocation.class.getDeclaredField("timer");
        timer.setAccessible(true);
        Timer firstTimeout = (Timer) timer.get(locator);
        // A second start command, startId 2, to the same CurrentLocation instance before any fix
        // has come.
        services.get(1).startCommand(0, 2);
        shadowOf(lm).simulateLocation(fix(52.52, 13.405));
        waitFor(() -> "Berlin".equals(notifiedPlace())
                && server.requests().stream().anyMatch(r -> r.contains("classic?lat=52.52;lon=13.4")));
        SharedPreferences p = SettingsStore.getPreferences(app);
        assertEquals("Berlin", p.getString("current_location_location", ""));
        // The latitude is saved as text, "52.52", not as a number.
        assertEquals("52.52", p.getString("latitude", ""));

        // The next refresh, 30 minutes on, asks CurrentLocation again.
        services.remove(1).destroy();
        // No timeout of the stopped service is left to hide the weather 40 s later.
        assertThrows(IllegalStateException.class, () -> firstTimeout.schedule(new TimerTask() {
            // An empty task: java.util.Timer.schedule throws IllegalStateException once the timer
            // is cancelled, and that throw is what proves the first timeout is gone.
            @Override
            public void run() {
            }
        }, 60_000));
        // Moves the main looper's clock 30 minutes, which brings NotificationService's next
        // refresh and a new request for CurrentLocation.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(30));
        // Removing index 1 above keeps NotificationService at index 0, so the new locator becomes
        // index 1 again.
        runStartedService(CurrentLocation.class);
        shadowOf(lm).simulateLocation(fix(48.8566, 2.3522));
        waitFor(() -> "Paris".equals(notifiedPlace())
                && server.requests().stream().anyMatch(r -> r.contains("classic?lat=48.85") && r.contains("lon=2.35")));

        // A refresh that finds no place in time still leaves the next one pending.
        services.remove(1).destroy();
        // This refresh gets no fix; the broadcast below ends it as a timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(30));
        runStartedService(CurrentLocation.class);
        app.sendBroadcast(new Intent("com.rennenia.thermometer.GPS_LOCATION_CHANGED")
                .setPackage(app.getPackageName()).putExtra("timer_expired", true));
        // Destroying the locator leaves only NotificationService, so the check below needs a fresh
        // start.
        services.remove(1).destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(30));
        // runStartedService fails its class check if no start was asked for, so this line alone
        // proves the next refresh was still scheduled after the timeout.
        runStartedService(CurrentLocation.class);
    }

    /**
     * The three saved booleans stand for one mode; this checks both the writer and the order in
     * which the reader checks them.
     */
    @Test
    public void locationModeFlagsAreExclusiveAndNamedWinsOverFollowOverGps() {
        SharedPreferences p = SettingsStore.getPreferences(app);
        // With no flags saved, the mode reads as the named place.
        assertEquals(LocationMode.NAMED_LOCATION, SettingsStore.getLocationMode(app));
        for (LocationMode mode : LocationMode.values()) {
            SettingsStore.setLocationMode(app, mode);
            assertEquals(mode, SettingsStore.getLocationMode(app));
            // Counts the three flags; each mode written must leave exactly one of them true.
            int set = (p.getBoolean("location_by_user", false) ? 1 : 0) + (p.getBoolean("location_by_gps", false) ? 1 : 0)
                    + (p.getBoolean("location_follow", false) ? 1 : 0);
            assertEquals(1, set);
        }
        // Writes the flags directly to get past setLocationMode: with GPS and follow both true,
        // follow wins, and adding the user flag then beats both.
        p.edit().putBoolean("location_by_gps", true).putBoolean("location_follow", true).commit();
        assertEquals(LocationMode.FOLLOW_LOCATION, SettingsStore.getLocationMode(app));
        p.edit().putBoolean("location_by_user", true).commit();
        assertEquals(LocationMode.NAMED_LOCATION, SettingsStore.getLocationMode(app));
    }
}
