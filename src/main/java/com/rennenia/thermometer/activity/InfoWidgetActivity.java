/*
 * Shows the widget help screen. After inflating info_layout it finds three images and three texts,
 * and on API 16 or later gives them the help drawables and strings suffixed 4_1.
 */
package com.rennenia.thermometer.activity;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.rennenia.thermometer.R;

public class InfoWidgetActivity extends Activity {

	private ImageView homeImage, tapImage, chooseImage;
	private TextView homeText, tapText, chooseText;

	private void initViews() {

		homeImage = findViewById(R.id.info_home_img);
		tapImage = findViewById(R.id.info_tap_img);
		chooseImage = findViewById(R.id.info_choose_img);

		homeText = findViewById(R.id.info_home_tv);
	    tapText = findViewById(R.id.info_tap_tv);
	    chooseText = findViewById(R.id.info_choose_tv);
		
		// Below API 16 the six views keep whatever the layout defines.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

			homeImage.setBackgroundResource(R.drawable.help_01_4_1);
			tapImage.setBackgroundResource(R.drawable.help_02_4_1);
			chooseImage.setBackgroundResource(R.drawable.help_03_4_1);
			
			homeText.setText(R.string.info_home_4_1);
			tapText.setText(R.string.info_tap_4_1);
			chooseText.setText(R.string.info_choose_4_1);
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.info_layout);
		
		initViews();
	}
}
