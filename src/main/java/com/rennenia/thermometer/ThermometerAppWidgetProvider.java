/*
 * Redraws every home-screen thermometer widget from the temperature text and condition code saved
 * in the "settings" preferences. Any broadcast it receives makes onReceive look up all of this
 * provider's widget ids and run onUpdate; that includes the weather-updated one sent after boot.
 * onUpdate first asks NotificationService to update, then rebuilds each widget's RemoteViews. If
 * Android 12 or later refuses the foreground service start, each widget hides its weather views
 * and shows a reload button over a blurred background. Both the widget body and the reload button
 * open MainActivity.
 */
package com.rennenia.thermometer;

import android.app.ForegroundServiceStartNotAllowedException;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.rennenia.thermometer.activity.MainActivity;
import com.rennenia.thermometer.weather.WeatherSymbols;
import com.rennenia.thermometer.service.NotificationService;

public class ThermometerAppWidgetProvider extends AppWidgetProvider {

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);
		// Widget deletion, like every update, ends with a NotificationService.updateService call.
		NotificationService.updateService(context);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		AppWidgetManager awm = AppWidgetManager.getInstance(context);
		ComponentName cn = new ComponentName(context, ThermometerAppWidgetProvider.class);
		// All widgets are redrawn whatever the intent's action, before the base class dispatches
		// that action. A standard widget-update broadcast therefore reaches onUpdate twice.
		int[] appWidgetIds = awm.getAppWidgetIds(cn);
		onUpdate(context, awm, appWidgetIds);
		super.onReceive(context, intent);
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		boolean foregroundStartRefused = false;
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			try {
				NotificationService.updateService(context);
			} catch (ForegroundServiceStartNotAllowedException fssnae) {
				fssnae.printStackTrace();

				// show the reload button on the widget instead of the weather
				foregroundStartRefused = true;
			}
		} else {
			NotificationService.updateService(context);
		}
		for (int appWidgetId : appWidgetIds) {
			RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.thermometer_appwidget);
			bindWeatherViews(context.getApplicationContext(), views);
			Intent newActivity = new Intent(context, MainActivity.class);

			// Creating a pending action so that the Remote View can switch to a new
			// activity.
			PendingIntent pendingIntentMain = null;
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				// The widget id is used as the request code, so each widget gets its own
				// PendingIntent. FLAG_IMMUTABLE exists from API 23; older versions pass no flags.
				pendingIntentMain = PendingIntent.getActivity(context.getApplicationContext(), appWidgetId, newActivity,
						PendingIntent.FLAG_IMMUTABLE);
			} else {
				pendingIntentMain = PendingIntent.getActivity(context.getApplicationContext(), appWidgetId, newActivity, 0);
			}
			views.setOnClickPendingIntent(R.id.widget_click_area, pendingIntentMain);
			// The reload button opens the same activity as the widget body.
			views.setOnClickPendingIntent(R.id.reload, pendingIntentMain);

			if (foregroundStartRefused) {
				views.setViewVisibility(R.id.reload, View.VISIBLE);
				views.setViewVisibility(R.id.blur_background, View.VISIBLE);

				views.setViewVisibility(R.id.widget_temp_tv, View.GONE);
				views.setViewVisibility(R.id.widget_temp_unit, View.GONE);
				views.setViewVisibility(R.id.widget_conditions, View.GONE);
			} else {
				views.setViewVisibility(R.id.reload, View.GONE);
				views.setViewVisibility(R.id.blur_background, View.GONE);

				views.setViewVisibility(R.id.widget_temp_tv, View.VISIBLE);
				views.setViewVisibility(R.id.widget_temp_unit, View.VISIBLE);
				views.setViewVisibility(R.id.widget_conditions, View.VISIBLE);
			}
			appWidgetManager.updateAppWidget(appWidgetId, views);
		}
		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}

	/**
	 * Picks a background from saved text made of an integer followed by "°C" or "°F". For Celsius,
	 * 0 or below is blue, 1 to 19 is green and 20 or above is red. For Fahrenheit, 32 or below is
	 * blue, 33 to 67 is green and 68 or above is red. For example, "21°C" parses 21 and ends in
	 * °C, so it gets red. Null text, a non-integer before the degree sign, or any other ending
	 * keeps green.
	 */
	private static int backgroundForTemp(final String tempText) {

		int status = R.drawable.appwidget_bg_green;
		int temperature = 0;
		try {
			temperature = Integer.parseInt(tempText.substring(0, tempText.indexOf("°")));
			int tempLength = tempText.length();

			// startsWith with an offset tests only the last two characters, so the unit must end
			// the string.
			if (tempText.startsWith("°C", tempLength - 2)) {
				if (temperature <= 0)
					status = R.drawable.appwidget_bg_blue;
				else if (temperature < 20)
					status = R.drawable.appwidget_bg_green;
				else
					status = R.drawable.appwidget_bg_red;
			} else if (tempText.startsWith("°F", tempLength - 2)) {
				if (temperature <= 32)
					status = R.drawable.appwidget_bg_blue;
				else if (temperature < 68)
					status = R.drawable.appwidget_bg_green;
				else
					status = R.drawable.appwidget_bg_red;
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (NumberFormatException e) {
			e.printStackTrace();
			Log.d("Thermometer", "showBackground(); NullPointer");
		}

		return status;
	}

	private void bindWeatherViews(final Context context, final RemoteViews views) {
		SharedPreferences sharedPreferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);

		final String savedTemp = sharedPreferences.getString("saved_temp", "");
		// Text of three or more characters is split into the number and its two-character unit:
		// "21°C" gives "21" and "°C". Shorter text leaves all three views as they were.
		if (savedTemp != null && savedTemp.length() > 2) {
			views.setTextViewText(R.id.widget_temp_tv, savedTemp.substring(0, savedTemp.length() - 2));
			views.setTextViewText(R.id.widget_temp_unit, savedTemp.substring(savedTemp.length() - 2));
			views.setImageViewResource(R.id.widget_background, backgroundForTemp(savedTemp));
		}

		// 5000 remains only if the saved code fails to parse; a missing code parses as 0. The loop
		// then sets the icon from each iconTable row whose column 1 equals the code, using column
		// 0 as the drawable. If no row matches, the icon is left unchanged.
		int code = 5000;
		try {
			code = Integer.parseInt(sharedPreferences.getString("saved_code", "0"));
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}

		for (int i = 0; i < WeatherSymbols.iconTable.length; i++) {
			if (code == WeatherSymbols.iconTable[i][1])
				views.setImageViewResource(R.id.widget_conditions, WeatherSymbols.iconTable[i][0]);
		}
	}
}
