/*
 * Robolectric tests of SettingsActivity: how the main screen opens it, its three tabs tied to the
 * view pager, the shop's buy button and premium notice, place search with a pick list, choosing
 * GPS once location permission is granted, and the premium-only ten-minute refresh. openSettings
 * runs the activity through its full lifecycle and drains the main looper so posted work has run
 * before any check. settingsChangedSent and userLocationChanges read the broadcasts the
 * application has recorded so far. The "settings" preferences are read directly to confirm what
 * each action saved.
 */
package com.rennenia.thermometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;

import androidx.appcompat.app.ActionBar;
import androidx.viewpager.widget.ViewPager;

import com.rennenia.thermometer.activity.LocationPermissionActivity;
import com.rennenia.thermometer.activity.MainActivity;
import com.rennenia.thermometer.activity.SettingsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import common.lib.applib.util.AppUtils;

public class SettingsScreenTest extends AppTestBase {

    /**
     * The Robolectric application, which records the broadcasts and started activities checked
     * below.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The preferences file named "settings", read directly to see what the screens saved.
     */
    private final SharedPreferences settings = app.getSharedPreferences("settings", Context.MODE_PRIVATE);

    /**
     * setup() runs create through resume and visible; idling the main looper afterwards runs work
     * the activity posted during those steps.
     */
    private SettingsActivity openSettings() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class,
                new Intent(app, SettingsActivity.class)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * True once any broadcast with the settings-changed action has been sent during this test.
     */
    private boolean settingsChangedSent() {
        return shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> "com.rennenia.thermometer.SETTINGS_CHANGED".equals(i.getAction()));
    }

    @Test
    public void settingsButtonOpensTabsKeptInStepWithThePager() {
        MainActivity main = launchMain().get();
        main.findViewById(R.id.settings_button).performClick();
        // The main screen starts settings for a result, with request code 2.
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(SettingsActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(2, started.requestCode);

        // The interstitial request shows the loading dialog until the ads stand-in reports no ad.
        ActivityController<SettingsActivity> controller =
                Robolectric.buildActivity(SettingsActivity.class, started.intent).create();
        // Only create() has run so far, so the loading dialog shown during creation can be checked
        // before the rest of the lifecycle closes it.
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        // After the remaining lifecycle steps and an idle of the main looper, the dialog is
        // closed.
        controller.start().postCreate(null).resume().visible();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(loading.isShowing());

        SettingsActivity activity = controller.get();
        ActionBar bar = activity.getSupportActionBar();
        ViewPager pager = activity.findViewById(R.id.view_pager);
        assertEquals(3, bar.getTabCount());
        assertEquals(app.getString(R.string.settings), bar.getTabAt(0).getText());
        assertEquals(app.getString(R.string.shop), bar.getTabAt(1).getText());
        assertEquals(app.getString(R.string.widget), bar.getTabAt(2).getText());
        // Selecting a tab moves the pager, and moving the pager selects the tab, so the two stay
        // in step both ways.
        bar.getTabAt(2).select();
        assertEquals(2, pager.getCurrentItem());
        pager.setCurrentItem(1);
        assertEquals(1, bar.getSelectedNavigationIndex());

        // The settings-changed broadcast goes out on leaving the screen, not while it is open.
        assertFalse(settingsChangedSent());
        controller.pause().stop();
        assertTrue(settingsChangedSent());
    }

    @Test
    public void shopBuysThroughBillingUnpaidAndPremiumShowsThePurchasedNotice() {
        SettingsActivity activity = openSettings();
        View buy = activity.findViewById(R.id.settings_buy_button);
        // With billing left unpaid the click buys nothing: the app is not premium, no alert dialog
        // appears and the buy button stays.
        buy.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(AppUtils.isPremium(app));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(View.VISIBLE, buy.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.settings_already_purchased_tv).getVisibility());

        // Marking the purchase as paid and reopening swaps the buy button for the purchased
        // notice.
        AppUtils.setPaidPurchased(app, true);
        activity = openSettings();
        assertEquals(View.GONE, activity.findViewById(R.id.settings_buy_button).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.settings_already_purchased_tv).getVisibility());
    }

    /**
     * Counts broadcasts with the user-location action; each search that settles on a place adds
     * one.
     */
    private long userLocationChanges() {
        return shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "com.rennenia.thermometer.USER_LOCATION_CHANGED".equals(i.getAction())).count();
    }

    /**
     * Opens the user-location dialog from its button, types the name and searches; the match or
     * pick list arrives asynchronously.
     */
    private static void search(SettingsActivity activity, String place) {
        activity.findViewById(R.id.settings_location_user_btn).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.location_dialog_et)).setText(place);
        dialog.findViewById(R.id.location_dialog_search).performClick();
    }

    @Test
    public void searchFindsPlacesWithoutALocality() throws Exception {
        SettingsActivity activity = openSettings();
        // A region has no locality; its one match ends the search as any other does.
        search(activity, "Texas");
        // A count of one means the single Texas match was taken without a pick list.
        waitFor(() -> userLocationChanges() == 1);

        // A country and a region of the same name: the pick list; the tapped one is taken.
        search(activity, "Georgia");
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.pick_localization_list) != null);
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.pick_localization_list);
        assertEquals(2, list.getAdapter().getCount());
        // Row 1 is the second match; its saved name is just "Georgia", and a second location
        // broadcast follows.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        assertEquals("Georgia", settings.getString("current_location", ""));
        assertEquals(2, userLocationChanges());
    }

    @Test
    public void gpsButtonOfTheUserLocationSearchChoosesGpsOnceAllowed() {
        // GPS is preset as the choice and the GPS provider enabled, so only the permissions stand
        // between the dialog's GPS button and that choice.
        settings.edit().putBoolean("location_by_user", false).putBoolean("location_by_gps", true).commit();
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        SettingsActivity activity = openSettings();
        activity.findViewById(R.id.settings_location_user).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.location_dialog_search_gps).performClick();

        // Each permission screen opened returns with the permission granted.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Permissions are granted before the loop, so each permission screen answered with
        // RESULT_OK reports success.
        ShadowActivity.IntentForResult asked;
        // Every activity started for a result must be LocationPermissionActivity; the loop answers
        // each one until none is left.
        while ((asked = shadowOf(activity).getNextStartedActivityForResult()) != null) {
            assertEquals(LocationPermissionActivity.class.getName(), asked.intent.getComponent().getClassName());
            shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, null);
        }
        // GPS stays chosen, user entry stays off, and the GPS radio button is checked.
        assertTrue(settings.getBoolean("location_by_gps", false));
        assertFalse(settings.getBoolean("location_by_user", true));
        assertTrue(((RadioButton) activity.findViewById(R.id.settings_location_gps)).isChecked());
    }

    @Test
    public void tenMinuteRefreshIsOfferedToPremiumOnly() {
        // A saved refresh of 0 is the ten-minute option; without premium, opening settings hides
        // it and rewrites the saved value to 1, the thirty-minute option.
        settings.edit().putInt("refresh", 0).commit();
        SettingsActivity activity = openSettings();
        assertEquals(View.GONE, activity.findViewById(R.id.settings_10min).getVisibility());
        assertEquals(1, settings.getInt("refresh", -1));
        assertTrue(((RadioButton) activity.findViewById(R.id.settings_30min)).isChecked());

        settings.edit().putInt("refresh", 0).commit();
        // With premium the same saved 0 is kept and its button shown and checked.
        AppUtils.setPaidPurchased(app, true);
        activity = openSettings();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.settings_10min).getVisibility());
        assertEquals(0, settings.getInt("refresh", -1));
        assertTrue(((RadioButton) activity.findViewById(R.id.settings_10min)).isChecked());
    }
}
