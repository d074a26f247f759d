/*
 * Checks the main screen's buttons and the intents and dialogs they lead to: removing ads, the
 * about dialog and its links, the sliding button bar, like, share and other apps, the rate dialog
 * timed from the first start, and the widget help steps. launch() drops the activity starts made
 * while launching, so click() returns only the start the click itself caused. The @Before step
 * resets the button bar's static state so each test begins with it collapsed. Started intents are
 * read from the application's shadow.
 */
package com.rennenia.thermometer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;

import com.rennenia.thermometer.activity.InfoWidgetActivity;
import com.rennenia.thermometer.activity.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import common.lib.applib.util.AppUtils;

public class MainScreenButtonsTest extends AppTestBase {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Sets buttonsCollapsed to true and layoutShifted to false, the collapsed bar the slide test
     * expects at the start.
     */
    @Before
    public void collapseButtonBar() throws Exception {
        // MainActivity.AnimationHelper keeps the bar's state in static fields that outlive activities.
        for (String name : new String[]{"buttonsCollapsed", "layoutShifted"}) {
            Field field = MainActivity.AnimationHelper.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, name.equals("buttonsCollapsed"));
        }
    }

    private ActivityController<MainActivity> launch() {
        ActivityController<MainActivity> controller = launchMain();
        // Drops the starts made while launching, so the first click() reads only its own.
        shadowOf(app).clearNextStartedActivities();
        return controller;
    }

    private Intent click(MainActivity activity, int id) {
        activity.findViewById(id).performClick();
        // Null when the click started no activity; the remove-ads test depends on that.
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * idle(0) runs only the tasks already due, without moving the clock.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void removeAdsStaysUnpaidOpensTheStoreOfflineAndHidesForPremium() {
        MainActivity main = launch().get();
        // With a network, pressing remove ads starts no activity here; after the due tasks run,
        // the user is still not premium and no dialog shows.
        assertNull(click(main, R.id.main_remove_ads));
        idle(0);
        assertFalse(AppUtils.isPremium(app));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_remove_ads).getVisibility());

        // With no active network, the same button opens the app's store page instead.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Intent store = click(main, R.id.main_remove_ads);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + app.getPackageName(), store.getDataString());

        // After a paid purchase, the next launch hides the button as INVISIBLE, keeping its space.
        AppUtils.setPaidPurchased(app, true);
        main = launch().get();
        assertEquals(View.INVISIBLE, main.findViewById(R.id.main_remove_ads).getVisibility());
    }

    @Test
    public void aboutDialogShowsVersionAndOpensPrivacyPolicyAndSupportMail() throws Exception {
        MainActivity main = launch().get();
        main.findViewById(R.id.exa_button).performClick();
        androidx.appcompat.app.AlertDialog about = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(about.isShowing());
        String versionName = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        int libVersion = app.getResources().getInteger(R.integer.applib_version);
        // The version line joins the app's version name and the library's version number; e.g.
        // version name 1.2 and library version 7 give "v 1.2.7".
        assertEquals("v " + versionName + "." + libVersion, text(about.getWindow().getDecorView(), R.id.about_version));

        about.findViewById(R.id.about_www_privacy).performClick();
        Intent privacy = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertEquals(app.getString(R.string.applib_privacy_link), privacy.getDataString());

        about.findViewById(R.id.about_email_exa).performClick();
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the mail intent under EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{app.getString(R.string.applib_support_email)},
                mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }

    @Test
    public void aboutButtonSlidesTheButtonBarInAndOut() {
        MainActivity main = launch().get();
        // All four bar buttons start invisible because @Before collapsed the bar.
        int[] bar = {R.id.exa_button, R.id.like_button, R.id.share_button, R.id.other_apps_button};
        View slide = main.findViewById(R.id.layout_to_slide);
        for (int id : bar) {
            assertEquals(View.INVISIBLE, main.findViewById(id).getVisibility());
        }

        // Robolectric runs a view animation through in one step of the looper; the buttons change
        // only from the animation's listener.
        main.findViewById(R.id.about_button).performClick();
        // The animation is set, but the buttons stay unchanged until its listener runs.
        assertNotNull(slide.getAnimation());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.exa_button).getVisibility());
        // 500 ms of looper time lets the animation end and its listener show the buttons.
        idle(500);
        for (int id : bar) {
            assertEquals(View.VISIBLE, main.findViewById(id).getVisibility());
        }

        // The second press slides the bar back and hides the buttons the same way.
        main.findViewById(R.id.about_button).performClick();
        assertNotNull(slide.getAnimation());
        assertEquals(View.VISIBLE, main.findViewById(R.id.exa_button).getVisibility());
        idle(500);
        for (int id : bar) {
            assertEquals(View.INVISIBLE, main.findViewById(id).getVisibility());
        }
    }

    @Test
    public void likeShareAndOtherAppsOpenTheStoreAndTheShareChooser() {
        MainActivity main = launch().get();
        Intent like = click(main, R.id.like_button);
        assertEquals(Intent.ACTION_VIEW, like.getAction());
        assertEquals("market://details?id=" + app.getPackageName(), like.getDataString());

        Intent chooser = click(main, R.id.share_button);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals("https://play.google.com/store/apps/details?id=" + app.getPackageName(),
                share.getStringExtra(Intent.EXTRA_TEXT));

        Intent publisher = click(main, R.id.other_apps_button);
        assertEquals(Intent.ACTION_VIEW, publisher.getAction());
        assertEquals(app.getString(R.string.store_link), publisher.getDataString());
    }

    /**
     * The dialog is due between 19 and 21 hours after the first start. A saved place is written
     * first, and with it each resume fetches weather, which the end of this test waits out.
     */
    @Test
    public void rateDialogShowsOnceTwentyHoursAfterTheFirstStart() throws Exception {
        app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                .putString("current_location", "London").putString("current_location_location", "London").commit();
        AppUtils.getPrefs(app).edit().putLong("APP_FIRST_ENTER_TIME",
                System.currentTimeMillis() - TimeUnit.HOURS.toMillis(19)).commit();
        ActivityController<MainActivity> controller = launch();
        // At 19 hours the first launch shows no dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        AppUtils.getPrefs(app).edit().putLong("APP_FIRST_ENTER_TIME",
                System.currentTimeMillis() - TimeUnit.HOURS.toMillis(21)).commit();
        // The check is made again on resume, now at 21 hours.
        controller.pause().resume();
        AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(rate.isShowing());
        assertEquals(app.getString(R.string.applib_rate_title), shadowOf(rate).getTitle().toString());
        rate.dismiss();

        controller.pause().resume();
        // The same dialog object is still the latest, and not showing, so no second dialog was
        // made.
        assertSame(rate, ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(rate.isShowing());
        // Each resume fetched the weather for London; let those tasks end inside this test.
        CountDownLatch fetched = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs tasks one at a time in order, so once this latch opens every fetch
        // queued before it has ended; 20 s caps the wait.
        AsyncTask.SERIAL_EXECUTOR.execute(fetched::countDown);
        assertTrue(fetched.await(20, TimeUnit.SECONDS));
        // Runs the fetches' main-thread results before the test ends.
        idle(0);
    }

    @Test
    public void widgetInfoButtonOpensTheThreeHelpSteps() {
        // The button starts InfoWidgetActivity, which is then built from that same intent.
        Intent info = click(launch().get(), R.id.main_widget_info);
        assertEquals(InfoWidgetActivity.class.getName(), info.getComponent().getClassName());
        InfoWidgetActivity help = Robolectric.buildActivity(InfoWidgetActivity.class, info).setup().get();
        View root = help.getWindow().getDecorView();
        assertEquals(app.getString(R.string.info_home_4_1), text(root, R.id.info_home_tv));
        assertEquals(app.getString(R.string.info_tap_4_1), text(root, R.id.info_tap_tv));
        assertEquals(app.getString(R.string.info_choose_4_1), text(root, R.id.info_choose_tv));
        // Each step's image is checked by the drawable resource its background came from.
        assertEquals(R.drawable.help_01_4_1, shadowOf(root.findViewById(R.id.info_home_img).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.help_02_4_1, shadowOf(root.findViewById(R.id.info_tap_img).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.help_03_4_1, shadowOf(root.findViewById(R.id.info_choose_img).getBackground()).getCreatedFromResId());
    }
}
