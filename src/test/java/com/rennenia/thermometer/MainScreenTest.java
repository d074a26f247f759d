/*
 * Robolectric tests of the main screen: it shows the date and the saved weather, lets a place be
 * searched and picked, converts readings to the chosen unit and applies the chosen theme. Most
 * tests first write readings into the app's preferences through saveWeather, which also stops
 * every AsyncTask from running, so what the screen shows can only come from those preferences.
 * launchMain, text, waitFor and server come from AppTestBase. A setting changed between steps
 * takes effect through controller.pause().resume(), after which the checks see the new values on
 * screen.
 */
package com.rennenia.thermometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.rennenia.thermometer.activity.MainActivity;
import com.rennenia.thermometer.settings.SettingsStore;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.time.ZoneOffset;

/** Jobs 1, 2, 6 and 7: the main screen started from the launcher. */
public class MainScreenTest extends AppTestBase {

    /**
     * Day-name strings, Monday first, indexed by java.time's day-of-week value minus one: Monday
     * is 1 and gives index 0, Sunday is 7 and gives index 6.
     */
    private static final int[] DAYS = {R.string.monday, R.string.tuesday, R.string.wednesday,
            R.string.thursday, R.string.friday, R.string.saturday, R.string.sunday};
    /**
     * Month-name strings indexed by month value minus one, so January (1) is index 0 and December
     * (12) is index 11.
     */
    private static final int[] MONTHS = {R.string.january, R.string.february, R.string.march,
            R.string.april, R.string.may, R.string.june, R.string.july, R.string.august,
            R.string.september, R.string.october, R.string.november, R.string.december};

    /**
     * The preferences the app keeps its saved weather and settings in, taken for the Robolectric
     * application.
     */
    private static SharedPreferences prefs() {
        return SettingsStore.getPreferences(org.robolectric.RuntimeEnvironment.getApplication());
    }

    /**
     * Returns the drawable resource id a view's background was created from, so a test can compare
     * it with R.drawable constants.
     */
    private static int background(View view) {
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    /**
     * Saved weather for a place the geocoder does not know, with the refresh started on resume
     * held back, so the screen shows only what was saved.
     */
    private static void saveWeather(String temp, String min1, String max1, String min2, String max2) {
        // An executor that drops every task means no AsyncTask runs, so the refresh the screen
        // starts on resume never replaces the saved values below.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
        });
        // The place name is one the geocoder cannot resolve, and the saved codes 32 and 8 are the
        // ones the first test expects to appear as the sun and umbrella icons; commit() writes
        // synchronously, so the values are there before the activity is created.
        prefs().edit().putString("current_location", "Atlantis").putString("current_location_location", "Atlantis")
                .putString("saved_temp", temp).putString("saved_code", "32")
                .putString("saved_forecast1_temp_min", min1).putString("saved_forecast1_temp_max", max1)
                .putString("saved_forecast1_temp_code", "8")
                .putString("saved_forecast2_temp_min", min2).putString("saved_forecast2_temp_max", max2)
                .putString("saved_forecast2_temp_code", "13")
                .putString("saved_pressure", "0").putString("saved_pressure_unit", "").putString("saved_rising", "0")
                .putString("saved_sunrise", "06:05").putString("saved_sunset", "20:10").commit();
    }

    /**
     * Types a place name into the place dialog and presses its search button; the dialog must hold
     * the location_dialog_et and location_dialog_search views.
     */
    private static void search(Dialog dialog, String place) {
        ((EditText) dialog.findViewById(R.id.location_dialog_et)).setText(place);
        dialog.findViewById(R.id.location_dialog_search).performClick();
    }

    @Test
    public void launcherShowsTodayAndTheSavedWeather() {
        // Current 21°C, first forecast day 3 to 12, second day -2 to 4; sunrise 06:05 and sunset
        // 20:10 come from the helper.
        saveWeather("21\u00B0C", "3", "12", "-2", "4");
        // The UTC date is read before and after the launch; if midnight passes in between, the
        // later date is the one checked.
        LocalDate before = LocalDate.now(ZoneOffset.UTC);
        MainActivity a = launchMain().get();
        LocalDate today = LocalDate.now(ZoneOffset.UTC).equals(before) ? before : LocalDate.now(ZoneOffset.UTC);

        // For example a Wednesday has day-of-week value 3 and selects DAYS[2].
        assertEquals(a.getString(DAYS[today.getDayOfWeek().getValue() - 1]), text(a, R.id.day_tv));
        // The date is the day of the month, a space and the month name, all upper-cased.
        assertEquals((today.getDayOfMonth() + " " + a.getString(MONTHS[today.getMonthValue() - 1])).toUpperCase(),
                text(a, R.id.date_tv));
        // The two forecast columns are named after tomorrow and the day after; plusDays makes a
        // Sunday's next day Monday.
        assertEquals(a.getString(DAYS[today.plusDays(1).getDayOfWeek().getValue() - 1]), text(a, R.id.main_forecast_first_day));
        assertEquals(a.getString(DAYS[today.plusDays(2).getDayOfWeek().getValue() - 1]), text(a, R.id.main_forecast_second_day));

        // The saved "21°C" is split into the number and the unit across two views.
        assertEquals("21", text(a, R.id.temperature_tv));
        assertEquals("\u00B0C", text(a, R.id.temperature_tv_unit));
        assertEquals(R.drawable.sun, background(a.findViewById(R.id.main_conditions)));
        assertEquals("3/12\u00B0", text(a, R.id.main_forecast_first_temp));
        assertEquals(R.drawable.umbrella, background(a.findViewById(R.id.main_forecast_first_img)));
        assertEquals("-2/4\u00B0", text(a, R.id.main_forecast_second_temp));
        assertEquals("06:05", text(a, R.id.main_sunrise));
        assertEquals("20:10", text(a, R.id.main_sunset));
        // The saved place name is shown upper-cased.
        assertEquals("ATLANTIS", text(a, R.id.main_localization));
    }

    @Test
    public void placeChosenByNameIsSavedAndItsWeatherShown() throws Exception {
        // With no place saved, launching the screen opens the place dialog on its own.
        MainActivity a = launchMain().get();
        // No place saved: the place dialog opens. Searching an empty name only shows a toast.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // An empty name gives the no_location toast and leaves the dialog open for another try.
        search(dialog, "");
        assertEquals(a.getString(R.string.no_location), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        // One match: saved, fetched and shown.
        search(dialog, "london");
        // The search and the fetch run in the background, so the test polls until the temperature
        // view is filled.
        waitFor(() -> text(a, R.id.temperature_tv).length() > 0);
        assertEquals("London", prefs().getString("current_location", ""));
        assertEquals("LONDON", text(a, R.id.main_localization));
        // The shown number plus its unit must equal exactly what the fetch saved as saved_temp.
        assertEquals(prefs().getString("saved_temp", ""), text(a, R.id.temperature_tv) + text(a, R.id.temperature_tv_unit));

        // Several matches: the pick list; a tap on a row saves that place and fetches its weather.
        a.findViewById(R.id.main_localization_btn).performClick();
        // A second search, opened from the localization button; "Paris" has two matches, so a
        // pick-list dialog appears instead of a direct result.
        search(ShadowDialog.getLatestDialog(), "Paris");
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.pick_localization_list) != null);
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.pick_localization_list);
        assertEquals(2, list.getAdapter().getCount());
        // Time of the tap: the wait below accepts only a reading whose temp_age is at or after it,
        // so an older saved reading cannot satisfy it.
        long tapped = System.currentTimeMillis();
        // Row 1 is the second entry; its full label is saved as the location while the screen
        // shows only "PARIS".
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        assertEquals("Paris, Texas, United States", prefs().getString("current_location", ""));
        waitFor(() -> prefs().getLong("temp_age", 0) >= tapped && text(a, R.id.main_localization).equals("PARIS")
                && prefs().getString("saved_temp", "").equals(text(a, R.id.temperature_tv) + "\u00B0C"));
        // The forecast request carries the tapped row's latitude, and none was made with the first
        // row's.
        assertTrue(server.requests().stream().anyMatch(r -> r.contains("classic?lat=33.66")));
        assertTrue(server.requests().stream().noneMatch(r -> r.contains("classic?lat=48.85")));
    }

    @Test
    public void unitSettingConvertsTheScreenAndTheFetch() throws Exception {
        saveWeather("21\u00B0C", "3", "12", "-2", "4");
        ActivityController<MainActivity> controller = launchMain();
        MainActivity a = controller.get();
        assertEquals("21", text(a, R.id.temperature_tv));

        // Unit 1 is Fahrenheit; the fraction is dropped after conversion: 21°C is 69.8°F shown as
        // 69, 3 and 12 become 37 and 53, -2 and 4 become 28 and 39.
        prefs().edit().putInt("unit", 1).commit();
        controller.pause().resume();
        assertEquals("69", text(a, R.id.temperature_tv));
        assertEquals("\u00B0F", text(a, R.id.temperature_tv_unit));
        assertEquals("37/53\u00B0", text(a, R.id.main_forecast_first_temp));
        assertEquals("28/39\u00B0", text(a, R.id.main_forecast_second_temp));
        // Each showing converts from the reading's own unit, not from the unit already on screen.
        controller.pause().resume();
        // Converting the 69 already on screen a second time would give a different number, so an
        // unchanged 69 shows the saved Celsius reading is the source.
        assertEquals("69", text(a, R.id.temperature_tv));

        // A Fahrenheit reading shown with unit 0: 70°F is 21.1°C shown as 21, 50 and 68 become 10
        // and 20, 23 and 41 become -5 and 5.
        saveWeather("70\u00B0F", "50", "68", "23", "41");
        prefs().edit().putInt("unit", 0).commit();
        controller.pause().resume();
        assertEquals("21", text(a, R.id.temperature_tv));
        assertEquals("\u00B0C", text(a, R.id.temperature_tv_unit));
        assertEquals("10/20\u00B0", text(a, R.id.main_forecast_first_temp));
        assertEquals("-5/5\u00B0", text(a, R.id.main_forecast_second_temp));
        // The activity is destroyed so the next launch builds a fresh one from the saved
        // preferences.
        controller.pause().stop().destroy();
        // A new launch converts the restored reading at once.
        assertEquals("21", text(launchMain().get(), R.id.temperature_tv));

        // The fetch asks in the unit set: the saved and shown reading are in Fahrenheit.
        ShadowPausedAsyncTask.overrideExecutor(null);
        // The executor override set by saveWeather is cleared so tasks run again, and the
        // preferences keep only unit 1 and a place the geocoder knows, so the new screen has no
        // saved reading and must fetch one.
        prefs().edit().clear().putInt("unit", 1).putString("current_location", "Oslo")
                .putString("current_location_location", "Oslo").commit();
        MainActivity c = launchMain().get();
        waitFor(() -> text(c, R.id.temperature_tv).length() > 0);
        assertEquals("\u00B0F", text(c, R.id.temperature_tv_unit));
        // The fetched reading was saved with °F, so the request itself asked for Fahrenheit.
        assertEquals(prefs().getString("saved_temp", ""), text(c, R.id.temperature_tv) + "\u00B0F");
    }

    @Test
    public void themesSetBackgroundAndTextColours() {
        saveWeather("0\u00B0C", "3", "12", "-2", "4");
        // Theme 0: steel background, black text and the thermometer image hidden.
        prefs().edit().putInt("theme", 0).commit();
        ActivityController<MainActivity> controller = launchMain();
        MainActivity a = controller.get();
        View bg = a.findViewById(R.id.act_main_bg);
        TextView temp = a.findViewById(R.id.temperature_tv);
        assertEquals(R.drawable.main_steel_bg, background(bg));
        assertEquals(Color.BLACK, temp.getCurrentTextColor());
        assertEquals(View.GONE, a.findViewById(R.id.main_thermo).getVisibility());

        // Theme 2: sky background with white text, thermometer still hidden.
        prefs().edit().putInt("theme", 2).commit();
        controller.pause().resume();
        assertEquals(R.drawable.main_sky_bg, background(bg));
        assertEquals(Color.WHITE, temp.getCurrentTextColor());
        assertEquals(View.GONE, a.findViewById(R.id.main_thermo).getVisibility());

        // Thermometer: the background follows the saved temperature, cold up to 0, hot from 20
        // (32 and 68 in Fahrenheit).
        prefs().edit().putInt("theme", 1).commit();
        // Paired with expected by index: Celsius readings are judged against 0 and 20, so 1 and 19
        // are middle, and Fahrenheit ones against 32 and 68, so 20°F is cold, 50°F middle and 75°F
        // hot.
        String[] temps = {"0\u00B0C", "1\u00B0C", "19\u00B0C", "20\u00B0C", "20\u00B0F", "50\u00B0F", "75\u00B0F"};
        int[] expected = {R.drawable.main_cold_bg, R.drawable.main_middle_bg, R.drawable.main_middle_bg, R.drawable.main_hot_bg,
                R.drawable.main_cold_bg, R.drawable.main_middle_bg, R.drawable.main_hot_bg};
        for (int i = 0; i < temps.length; i++) {
            // Only saved_temp changes between rounds; resuming reapplies the theme from it.
            prefs().edit().putString("saved_temp", temps[i]).commit();
            controller.pause().resume();
            // The temperature string is the failure message, naming the case that failed.
            assertEquals(temps[i], expected[i], background(bg));
        }
        assertEquals(Color.WHITE, temp.getCurrentTextColor());
        // Only the thermometer theme shows the main_thermo view, and it keeps white text.
        assertEquals(View.VISIBLE, a.findViewById(R.id.main_thermo).getVisibility());
    }
}
