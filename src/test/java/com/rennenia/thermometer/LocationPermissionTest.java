/*
 * Drives LocationPermissionActivity through each way it can end. A first launch shows a rationale
 * screen; after "no thanks", later launches skip it and open the system prompt at once. answer()
 * checks that the prompt asked for coarse and fine location and hands the activity the result. A
 * refusal opens a dialog leading to the app's settings page, and the next resume finishes with
 * RESULT_OK or RESULT_CANCELED depending on whether the permission is now granted. The steps share
 * the app's preferences and permission state, so their order matters.
 */
package com.rennenia.thermometer;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.rennenia.thermometer.activity.LocationPermissionActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;

public class LocationPermissionTest extends AppTestBase {

    /**
     * Coarse first, then fine: answer() compares the requested array against this one in this
     * exact order.
     */
    private static final String[] LOCATION = {ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION};
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * setup() takes the activity through create, start and resume, so any prompt is already asked
     * for when it returns.
     */
    private static ActivityController<LocationPermissionActivity> launch() {
        return Robolectric.buildActivity(LocationPermissionActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), LocationPermissionActivity.class)).setup();
    }

    /** Answers the system prompt the activity opened. */
    private static void answer(Activity activity, int result) {
        // Robolectric records requestPermissions as a started activity with this action; reading
        // it also takes it off the queue.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS",
                shadowOf(activity).getNextStartedActivity().getAction());
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(LOCATION, request.requestedPermissions);
        // Both permissions get the same result, so each answer is a full grant or a full denial.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{result, result});
    }

    @Test
    public void permissionScreenResults() {
        // First launch: the rationale screen; "no thanks" cancels and is remembered.
        LocationPermissionActivity activity = launch().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.location_screen).getVisibility());
        // While the rationale screen shows, no permission has been asked for yet.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        activity.findViewById(R.id.location_no_thanks).performClick();
        assertTrue(activity.isFinishing());
        // The refusal is remembered, which is why the next launch skips the screen.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());

        // Second launch skips the screen and asks at once; refused → dialog to the app settings,
        // and coming back with the permission granted there gives RESULT_OK.
        ActivityController<LocationPermissionActivity> controller = launch();
        activity = controller.get();
        // The screen is INVISIBLE, not GONE, when skipped.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.location_screen).getVisibility());
        answer(activity, PERMISSION_DENIED);
        AlertDialog refused = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.app_requires_gps_permissions),
                ((TextView) refused.findViewById(android.R.id.message)).getText().toString());
        // The positive button opens this app's own details page in the system settings.
        refused.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent appSettings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, appSettings.getAction());
        assertEquals("package:" + app.getPackageName(), appSettings.getDataString());
        // The activity waits while the user is in the settings.
        assertFalse(activity.isFinishing());
        shadowOf(app).grantPermissions(LOCATION);
        // pause then resume plays the return from the settings; the permission is checked again
        // then, and now granted.
        controller.pause().resume();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

        // With the screen shown, turn on → system prompt; refused and cancelled → back on the
        // screen; (next launch) granted → RESULT_OK.
        shadowOf(app).denyPermissions(LOCATION);
        // Clearing the "settings" preferences forgets the earlier "no thanks", so the rationale
        // screen shows again.
        app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().clear().commit();
        activity = launch().get();
        activity.findViewById(R.id.location_turn_on).performClick();
        answer(activity, PERMISSION_DENIED);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Runs the dismissal so that finishing, had it happened, would be visible below.
        shadowOf(Looper.getMainLooper()).idle();
        // Cancelling the refusal dialog keeps the activity open on the rationale screen.
        assertFalse(activity.isFinishing());
        activity = launch().get();
        activity.findViewById(R.id.location_turn_on).performClick();
        // Granted in the shadow first, so the system state agrees with the result handed over
        // next.
        shadowOf(app).grantPermissions(LOCATION);
        answer(activity, PERMISSION_GRANTED);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

        // Screen hidden, refused, and back from the app settings still without it: RESULT_CANCELED.
        shadowOf(app).denyPermissions(LOCATION);
        controller = launch();
        activity = controller.get();
        answer(activity, PERMISSION_DENIED);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Back from the settings with the permission still denied.
        controller.pause().resume();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }
}
