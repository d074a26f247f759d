/*
 * Asks for location permission and reports the outcome to its caller as RESULT_OK or
 * RESULT_CANCELED. On first use it shows a rationale screen with turn-on and no-thanks buttons.
 * After either outcome is recorded, the "locationRationaleResolved" flag skips that screen and
 * requests the permission at once. A refusal opens a dialog that can send the user to the app's
 * system settings, and onResume checks the permission again on return.
 */
package com.rennenia.thermometer.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.rennenia.thermometer.R;

public class LocationPermissionActivity extends AppCompatActivity {
	private View locationScreen;
	/**
	 * Set when the settings page is opened, so that only the next onResume rechecks the
	 * permission.
	 */
	private boolean awaitingSettingsReturn;
	private SharedPreferences prefs;

	@SuppressLint("ApplySharedPref")
	private void denyLocation() {
		// commit writes synchronously, so the flag is stored before the activity finishes.
		prefs.edit().putBoolean("locationRationaleResolved", true).commit();
		setResult(RESULT_CANCELED);
		finish();
	}

	@SuppressLint("ApplySharedPref")
	private void grantLocation() {
		prefs.edit().putBoolean("locationRationaleResolved", true).commit();
		setResult(RESULT_OK);
		finish();
	}

	private boolean hasLocationPermission() {
		// Either the fine or the coarse grant is enough.
		return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
				|| ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
	}

	private void requestLocationPermission() {
		// Request code 101 is the one matched in onRequestPermissionsResult.
		ActivityCompat.requestPermissions(this, new String[]{
				Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.ACCESS_FINE_LOCATION
		}, 101);
	}

	private void showPermissionDeniedDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.app_requires_gps_permissions);
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.settings, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent i = new Intent();
				i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.setData(Uri.parse("package:" + getPackageName()));
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
				startActivity(i);

				awaitingSettingsReturn = true;
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// While the rationale screen is visible, cancel only closes the dialog and leaves
				// the user on that screen. When it is hidden, nothing else is left to show, so the
				// request ends as cancelled.
				if (locationScreen.getVisibility() != View.VISIBLE) {
					denyLocation();
				}
			}
		});
		builder.create().show();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.location_splash);
		prefs = getSharedPreferences("settings", Context.MODE_PRIVATE);

		locationScreen = findViewById(R.id.location_screen);
		// Users who have answered before skip the rationale: it is made invisible and the request
		// is made at once. That visibility later decides whether a refusal ends the activity.
		if (prefs.getBoolean("locationRationaleResolved", false)) {
			locationScreen.setVisibility(View.INVISIBLE);
			requestLocationPermission();
		}
	}

	public void onNoThanksClicked(View v) {
		denyLocation();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == 101) {
			// Only the first result is read, and coarse is listed first in the request, so a
			// coarse grant alone counts as success. An empty result array leads to the denied
			// dialog.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				grantLocation();
			} else {
				showPermissionDeniedDialog();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (awaitingSettingsReturn) {
			awaitingSettingsReturn = false;

			// return if permission was granted; without it, a hidden rationale screen cancels as
			// the dialog's cancel does
			if (hasLocationPermission()) {
				grantLocation();
			} else if (locationScreen.getVisibility() != View.VISIBLE) {
				denyLocation();
			}
		}
	}

	public void onTurnOnClicked(View v) {
		requestLocationPermission();
	}
}
