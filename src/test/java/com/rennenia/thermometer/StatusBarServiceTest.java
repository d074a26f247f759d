/*
 * Robolectric tests of NotificationService and of SettingsStore's refresh interval: the next fetch
 * is scheduled by the chosen interval, the ten-minute interval is kept only for premium, and the
 * settings checkbox either starts the status-bar notification or, when notification permission is
 * refused, offers the app's system settings. runStartedService takes the service intent the app
 * last started and runs it, and the After method destroys that service so none outlives a test.
 * forecastRequests counts only this test's fetches, using the request count noted when the test
 * instance is built.
 */
package com.rennenia.thermometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.rennenia.thermometer.activity.SettingsActivity;
import com.rennenia.thermometer.service.NotificationService;
import com.rennenia.thermometer.settings.SettingsStore;

import common.lib.applib.util.AppUtils;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

/** Jobs 8 and 9: NotificationService's refresh interval and its status-bar notification. */
public class StatusBarServiceTest extends AppTestBase {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The service under test; set by runStartedService and destroyed after each test unless the
     * test has already destroyed it and set this to null.
     */
    private ServiceController<NotificationService> service;
    /**
     * Requests the shared server had seen before this test started, which forecastRequests skips.
     */
    private final int requestsBefore = server.requests().size();

    @After
    public void destroyService() {
        if (service != null) {
            service.destroy(); // clears NotificationService.running for later tests
        }
    }

    private NotificationService runStartedService() {
        // The intent the app started; Robolectric records it without running the service, so the
        // test builds and runs the service itself.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(NotificationService.class.getName(), intent.getComponent().getClassName());
        // create() and then one start command with start id 1.
        service = Robolectric.buildService(NotificationService.class, intent).create().startCommand(0, 1);
        return service.get();
    }

    /** This test's forecast requests whose sunrise request has gone out too. */
    private long forecastRequests() {
        // A full fetch sends one /classic and one /sunrise request; taking the smaller count
        // counts only fetches with both sent, so 2 classic and 1 sunrise count as 1.
        List<String> mine = server.requests().subList(requestsBefore, server.requests().size());
        return Math.min(mine.stream().filter(r -> r.contains("/classic")).count(),
                mine.stream().filter(r -> r.contains("/sunrise")).count());
    }

    /** What NotificationService last posted to the status bar. */
    private Notification notification() {
        // Id 2975345 is the one the service posts under, as the foreground check below asserts.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(2975345);
    }

    private static String title(Notification n) {
        // Gives null when nothing is posted, so waits can compare titles without a null check.
        return n == null ? null : n.extras.getString(Notification.EXTRA_TITLE);
    }

    @Test
    public void nextFetchComesAfterTheChosenInterval() throws Exception {
        // A refresh setting of 3 is expected to schedule the next fetch three hours later, as
        // checked below.
        SettingsStore.getPreferences(app).edit().putString("current_location", "London")
                .putString("current_location_location", "London").putBoolean("status_bar_temp", true)
                .putInt("refresh", 3).commit();
        NotificationService.updateService(app);
        runStartedService();
        // Uptime at start; the refresh is scheduled on the main looper's clock, which Robolectric
        // advances only through idleFor.
        long start = SystemClock.uptimeMillis();
        Notification first = notification();
        // Waits for the first fetch and for a notification other than the one posted before it.
        waitFor(() -> forecastRequests() == 1 && notification() != first); // fetched and shown
        // The next task on the main looper falls exactly three hours after the start.
        assertEquals(Duration.ofMillis(start).plusHours(3), shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
        // One minute short of three hours, no second fetch has gone out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(179));
        assertEquals(1, forecastRequests());
        Notification second = notification();
        // The last minute reaches the scheduled time, and a second fetch and a new notification
        // follow.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        waitFor(() -> forecastRequests() == 2 && notification() != second);

        // Once the service is destroyed, no refresh is left pending.
        Field refresh = NotificationService.class.getDeclaredField("refreshHandler");
        // The handler is a private field, so it is read by reflection to inspect its queue after
        // destroy.
        refresh.setAccessible(true);
        Handler refreshHandler = (Handler) refresh.get(service.get());
        service.destroy();
        service = null;
        // After destroy, no message 123 remains on that handler.
        assertFalse(refreshHandler.hasMessages(123));
    }

    @Test
    public void tenMinuteRefreshIsKeptOnlyForPremium() {
        // Without premium, asking for 0 stores 1 instead, both through the getter and in the raw
        // preference.
        SettingsStore.setRefreshInterval(app, 0);
        assertEquals(1, SettingsStore.getRefreshInterval(app));
        assertEquals(1, SettingsStore.getPreferences(app).getInt("refresh", -1));
        // With premium, 0 is kept, and a value such as 6 is kept as well.
        AppUtils.setPaidPurchased(app, true);
        SettingsStore.setRefreshInterval(app, 0);
        assertEquals(0, SettingsStore.getRefreshInterval(app));
        SettingsStore.setRefreshInterval(app, 6);
        assertEquals(6, SettingsStore.getRefreshInterval(app));
    }

    @Test
    public void statusBarCheckboxStartsTheNotificationOrOffersAppSettings() throws Exception {
        // A saved reading and place are preset so the notification has something to show before
        // any fetch.
        SettingsStore.getPreferences(app).edit().putString("current_location", "London")
                .putString("current_location_location", "London").putString("saved_temp", "-60\u00B0C").commit();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        CheckBox box = settings.findViewById(R.id.settings_status_bar_cbx);

        // Notification permission refused: not saved, and a dialog leads to the app's settings.
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // With the permission denied, the click asks for it with request code 890; the denial is
        // then passed back through onRequestPermissionsResult.
        box.performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(settings).getLastRequestedPermission();
        assertEquals(890, request.requestCode);
        settings.onRequestPermissionsResult(890, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        // Drains the activities the permission request started, so the next one read is the
        // settings screen's intent.
        while (shadowOf(app).getNextStartedActivity() != null) {
            // the permission request's own intents
        }
        // A refusal leaves the preference off and the checkbox unchecked, and shows a dialog with
        // the notification_permissions message.
        assertFalse(SettingsStore.isStatusBarTempEnabled(app));
        assertFalse(box.isChecked());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(settings.getString(R.string.notification_permissions),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Its positive button opens the system's app details screen, addressed by a "package:" URI
        // with this app's package name.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent appSettings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, appSettings.getAction());
        assertEquals("package:" + app.getPackageName(), appSettings.getDataString());

        // Granted: saved, and the service runs in the foreground showing temperature and place.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // With the permission granted, the click saves the choice and starts the service.
        box.performClick();
        assertTrue(SettingsStore.isStatusBarTempEnabled(app));
        NotificationService running = runStartedService();
        // The service runs in the foreground under id 2975345, titled with the saved reading and
        // with the place as its text.
        assertEquals(2975345, shadowOf(running).getLastForegroundNotificationId());
        Notification shown = shadowOf(running).getLastForegroundNotification();
        assertEquals("-60\u00B0C", title(shown));
        assertEquals("London", shown.extras.getString(Notification.EXTRA_TEXT));

        // Each fetch refreshes it with the new reading.
        waitFor(() -> forecastRequests() == 1 && !"-60\u00B0C".equals(title(notification())));
        // The wait above ends once a fetch has gone out and the title no longer shows the preset
        // -60°C; the new title is then the newly saved reading, and the place is unchanged.
        assertEquals(SettingsStore.getPreferences(app).getString("saved_temp", ""), title(notification()));
        assertEquals("London", notification().extras.getString(Notification.EXTRA_TEXT));
    }
}
