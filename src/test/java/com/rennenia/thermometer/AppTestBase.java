package com.rennenia.thermometer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.rennenia.thermometer.activity.MainActivity;

import com.rennenia.thermometer.settings.SettingsStore;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import stubs.weather.WeatherServer;

/**
 * Runs the app under Robolectric with the weather stand-in server answering and the geocoder
 * stand-in active; each test starts with fresh preferences.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected static WeatherServer server;
    private static TimeZone defaultZone;

    @BeforeClass
    public static void startServer() throws Exception {
        defaultZone = TimeZone.getDefault();
        server = WeatherServer.start().pointAppHere();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
        TimeZone.setDefault(defaultZone);
    }

    @Before
    public void resetState() throws Exception {
        // The tests date forecasts and sun times by UTC days, as met.no and the stand-in do.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        server.setMetNoAvailable(true);
        server.setAviationAvailable(true);
        // SettingsStore keeps the preferences of the first context it saw for the whole process.
        Field preferences = SettingsStore.class.getDeclaredField("preferences");
        preferences.setAccessible(true);
        preferences.set(null, null);
    }

    @After
    public void idleAfter() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Starts the main screen the way the launcher does.
     */
    protected static ActivityController<MainActivity> launchMain() {
        return Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
    }

    protected static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Runs the main looper until the condition holds: the app's AsyncTasks work on background
     * threads and post their results to it.
     */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached in 20 s");
            }
            Thread.sleep(20);
        }
    }
}
