/*
 * Drives the widget provider through Robolectric. Each test writes a reading to the app's
 * preferences, places or redraws a widget, then inspects the inflated views and the shadow
 * application's queues of started services and activities. NotificationService's static running
 * flag is shared across tests, so it is reset before each one.
 */
package com.rennenia.thermometer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.ForegroundServiceStartNotAllowedException;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.rennenia.thermometer.activity.MainActivity;
import com.rennenia.thermometer.service.NotificationService;
import com.rennenia.thermometer.settings.SettingsStore;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Jobs 10 and 11: the home-screen widget, and what happens after a reboot. */
public class WidgetTest extends AppTestBase {

    private final Application app = RuntimeEnvironment.getApplication();
    private final AppWidgetManager widgets = AppWidgetManager.getInstance(app);

    @Before
    public void serviceNotRunning() {
        // The provider starts NotificationService only while this flag is clear.
        NotificationService.running = false;
    }

    /**
     * Writes the reading as one string with its unit attached, always with saved_code "32";
     * commit() writes synchronously, so the provider sees the value on its next read.
     */
    private void save(String temp) {
        SettingsStore.getPreferences(app).edit().putString("saved_temp", temp).putString("saved_code", "32").commit();
    }

    private int place() {
        // Robolectric binds a new widget id to the provider and runs its update for that id, which
        // is why a service start is already queued after placing.
        return shadowOf(widgets).createWidget(ThermometerAppWidgetProvider.class, R.layout.thermometer_appwidget);
    }

    private View view(int id) {
        return shadowOf(widgets).getViewFor(id);
    }

    private static int image(View widget, int id) {
        return shadowOf(((ImageView) widget.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void widgetShowsSavedReadingAndOpensTheApp() {
        save("25\u00B0C");
        int id = place();
        View widget = view(id);
        // The saved "25°C" is split: the number goes to one view, the degree sign and unit to the
        // next.
        assertEquals("25", text(widget, R.id.widget_temp_tv));
        assertEquals("\u00B0C", text(widget, R.id.widget_temp_unit));
        assertEquals(R.drawable.appwidget_bg_red, image(widget, R.id.widget_background));
        assertEquals(R.drawable.sun, image(widget, R.id.widget_conditions));
        assertEquals(View.GONE, widget.findViewById(R.id.reload).getVisibility());
        // getNextStartedService removes the intent it returns, so a later call sees only newer
        // starts.
        assertEquals(NotificationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        widget.findViewById(R.id.widget_click_area).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // Android refuses the foreground start from the background: the reload button instead.
        ContextWrapper refusing = new ContextWrapper(app) {
            @Override
            public ComponentName startForegroundService(Intent service) {
                throw new ForegroundServiceStartNotAllowedException("background start");
            }
        };
        // Called directly so the provider gets this wrapper as its context rather than the
        // application.
        new ThermometerAppWidgetProvider().onUpdate(refusing, widgets, new int[]{id});
        widget = view(id);
        assertEquals(View.VISIBLE, widget.findViewById(R.id.reload).getVisibility());
        assertEquals(View.GONE, widget.findViewById(R.id.widget_temp_tv).getVisibility());
        assertEquals(View.GONE, widget.findViewById(R.id.widget_conditions).getVisibility());
        widget.findViewById(R.id.reload).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void widgetColourChangesAtZeroAndTwentyCelsiusOr32And68Fahrenheit() {
        int id = place();
        String[] temps = {"0\u00B0C", "1\u00B0C", "19\u00B0C", "20\u00B0C", "32\u00B0F", "33\u00B0F", "67\u00B0F", "68\u00B0F"};
        int blue = R.drawable.appwidget_bg_blue, green = R.drawable.appwidget_bg_green, red = R.drawable.appwidget_bg_red;
        // Boundaries: 0°C and 32°F, the same temperature, are blue; 1..19°C and 33..67°F are
        // green; 20°C and 68°F, also equal, are red.
        int[] expected = {blue, green, green, red, blue, green, green, red};
        for (int i = 0; i < temps.length; i++) {
            save(temps[i]);
            app.sendBroadcast(new Intent(app, ThermometerAppWidgetProvider.class));
            // The broadcast is queued on the main looper; idling delivers the update before the
            // widget view is read again.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(temps[i], expected[i], image(view(id), R.id.widget_background));
        }
    }

    @Test
    public void bootRedrawsWidgetsAndStartsTheNotificationService() {
        save("5\u00B0C");
        int id = place();
        // Drains the services started by placing the widget, so the assertion at the end can only
        // see a start caused by the boot broadcast.
        while (shadowOf(app).getNextStartedService() != null) {
            // placing the widget starts the service too
        }
        // A different reading after placing shows the redraw came from the boot broadcast.
        save("-3\u00B0C");
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("-3", text(view(id), R.id.widget_temp_tv));
        assertEquals(R.drawable.appwidget_bg_blue, image(view(id), R.id.widget_background));
        assertEquals(NotificationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
