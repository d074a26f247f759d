/*
 * Shows the status-bar help dialog. The close button only finishes the activity, while the check
 * box stores "status_bar_help" as false and then finishes. When "status_bar_temp" is absent from
 * the settings preferences, onCreate sets it to true and asks NotificationService to update at
 * once.
 */
package com.rennenia.thermometer.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import com.rennenia.thermometer.R;
import com.rennenia.thermometer.service.NotificationService;

@SuppressLint("ApplySharedPref")
public class StatusBarInfoActivity extends Activity {

	private void setupButtons() {
		Button closeButton = findViewById(R.id.status_bar_help_btn);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		CheckBox checkBox = findViewById(R.id.status_bar_help_cbx);
		checkBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				SharedPreferences sp = getSharedPreferences("settings", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = sp.edit();
				editor.putBoolean("status_bar_help", false);
				// commit writes before finish runs. Any click on the check box, whether it is
				// checked or unchecked, stores false.
				editor.commit();
				finish();
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.status_bar_help_dialog);
		setupButtons();
		SharedPreferences prefs = getSharedPreferences("settings", MODE_PRIVATE);
		// Only the key's presence is tested, so a stored false is left alone and only a never-set
		// key is turned on.
		if (!prefs.contains("status_bar_temp")) {
			prefs.edit().putBoolean("status_bar_temp", true).commit();
			NotificationService.updateService(this); // start the status bar notification now that it is enabled
		}
		super.onCreate(savedInstanceState);
	}
}
