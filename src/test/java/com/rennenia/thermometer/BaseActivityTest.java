package com.rennenia.thermometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.gms.ads.AdView;
import com.rennenia.thermometer.activity.MainActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import common.lib.applib.util.AppUtils;

/** What the library's BaseActivity does for the app's main screen (flags 885, no saved features). */
public class BaseActivityTest extends AppTestBase {

    private final Application app = RuntimeEnvironment.getApplication();

    private static MainActivity launch() {
        MainActivity main = launchMain().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    @Test
    public void sideMenuBannerBillingAndBackOnTheMainScreen() {
        MainActivity main = launch();
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(GravityCompat.START));
        // The banner is requested from the ads stand-in; after its failure the placeholder stays
        // hidden, as the main screen blocks it.
        ViewGroup ads = main.findViewById(R.id.ad_container);
        assertEquals(1, ads.getChildCount());
        assertTrue(ads.getChildAt(0) instanceof AdView);
        // A second setContentView replaces the banner rather than adding another.
        main.setContentView(R.layout.activity_main);
        assertEquals(1, ads.getChildCount());
        assertEquals(View.GONE, main.findViewById(R.id.ad_button).getVisibility());
        // Billing set-up finished without the "unavailable" message, and nothing is owned.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(AppUtils.isPremium(app));
        // No game ads: back finishes at once, without an exit dialog or a second press.
        main.onBackPressed();
        assertTrue(main.isFinishing());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        AppUtils.setPaidPurchased(app, true);
        main = launch();
        assertEquals(0, ((ViewGroup) main.findViewById(R.id.ad_container)).getChildCount());
        assertEquals(View.GONE, main.findViewById(R.id.ad_button).getVisibility());
    }
}
