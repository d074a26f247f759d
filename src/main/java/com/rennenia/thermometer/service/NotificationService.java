/*
 * Keeps a foreground notification showing the current temperature and refreshes it on a timer.
 * onStartCommand shows the last saved temperature and location name, then calls refreshLocation.
 * In follow-location mode, refreshLocation starts CurrentLocation; its GPS_LOCATION_CHANGED
 * broadcast reaches locationReceiver, which stores the coordinates and name and calls
 * updateNotification. In other modes, updateNotification runs at once. updateNotification chooses
 * a fetch by coordinates or by city name and runs it as an AsyncTask; onPostExecute hands the
 * formatted temperature to showTemperature, which updates the notification, broadcasts
 * WEATHER_UPDATED and refreshes the widgets. Both paths reschedule refreshLocation through
 * refreshHandler.
 */
package com.rennenia.thermometer.service;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.rennenia.thermometer.R;
import com.rennenia.thermometer.ThermometerAppWidgetProvider;
import com.rennenia.thermometer.settings.SettingsStore;
import com.rennenia.thermometer.settings.TemperatureUnitLoader;
import com.rennenia.thermometer.settings.TemperatureUnitLoader.LocationMode;
import com.rennenia.thermometer.settings.TemperatureUnitLoader.TemperatureUnit;
import com.rennenia.thermometer.settings.WeatherNotifier;
import com.rennenia.thermometer.weather.WeatherRepository;

import common.lib.applib.util.AnalyticsTracker;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

@SuppressLint("ApplySharedPref")
public class NotificationService extends Service {

	/**
	 * Set in onStartCommand and cleared in onDestroy. The static start and stop helpers read it to
	 * avoid duplicate starts and needless stops.
	 */
	public static boolean running = false;

	/**
	 * Bound to the looper of the thread that constructs the service, which for services is the
	 * main thread. updateNotification posts to it so the AsyncTasks are started from that thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * <code>Handler</code> to perform user location refresh after certain period of time.
	 */
	@SuppressLint("HandlerLeak")
	private final Handler refreshHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// 123 is the refresh message id that scheduleRefresh posts and removes, and onDestroy
			// removes; all these places must use the same value.
			if (msg.what == 123) {
				refreshLocation();
			}
			super.handleMessage(msg);
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@SuppressLint("HandlerLeak")
	@Override
	public void onCreate() {
		super.onCreate();
		// The senders in this app address these actions to the package. On Android 13 and later
		// the receiver is also registered as not exported, so broadcasts from other apps do not
		// reach it.
		IntentFilter intentFilter = new IntentFilter("com.rennenia.thermometer.GPS_LOCATION_CHANGED");
		intentFilter.addAction("com.rennenia.thermometer.USER_LOCATION_CHANGED");
		intentFilter.addAction("com.rennenia.thermometer.SETTINGS_CHANGED");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(locationReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(locationReceiver, intentFilter);
		}
	}

	@Override
	public void onDestroy() {
		Log.d("Thermometer", "Notification service destroyed");
		running = false;
		// A refresh still pending would otherwise go on fetching after the service is gone.
		refreshHandler.removeMessages(123);
		// Passing true also removes the foreground notification.
		stopForeground(true);
		try {
			// Unregistering throws if the receiver is not registered. The exception is ignored so
			// destruction always completes.
			this.unregisterReceiver(locationReceiver);
		} catch (Exception e) {
			// do nothing
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d("Thermometer", "Notification service started");
		running = true;

		String temp = "";
		String units = "";
		// saved_temp ends with a two-character unit suffix: "21°C" gives temp "21" and units "°C".
		// A value shorter than two characters makes substring throw, which leaves temp as the raw
		// value and units empty; for example, "5" shows as "5" with no unit.
		try {
			String readTemp = SettingsStore.getPreferences(this).getString("saved_temp", "");
			temp = readTemp;
			units = readTemp.substring(readTemp.length() - 2);
			temp = readTemp.substring(0, readTemp.length() - 2);
		} catch (Exception e) {
		}
		String location = SettingsStore.getPreferences(this).getString("current_location_location", getString(R.string.not_defined_location));
		// Must run promptly after startForegroundService.
		startForeground(WeatherNotifier.TEMPERATURE_NOTIFICATION_ID, WeatherNotifier.buildNotification(this, (NotificationManager) getSystemService(NOTIFICATION_SERVICE), temp, units, location));
		refreshLocation();
		return START_STICKY;
	}

	/**
	 * Call this after the temperature display setting changes. It starts the service when the
	 * display is on and stops a running service when it is off; a null context does nothing.
	 */
	public static void updateService(Context context) {
		if (context != null) {
			if (SettingsStore.isTempDisplayActive(context)) {
				startNotificationService(context);
			} else {
				if (running) {
					stopNotificationService(context);
				}
			}
		}
	}

	public static void startNotificationService(Context context) {
		if (!NotificationService.running) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				context.startForegroundService(new Intent(context, NotificationService.class));
			} else {
				context.startService(new Intent(context, NotificationService.class));
			}
		}
	}

	public static void stopNotificationService(Context context) {
		Intent intent = new Intent(context, NotificationService.class);
		context.stopService(intent);
	}

	/**
	 * Fetches weather for the provided coordinates.
	 */
	private class FetchByCoordinatesTask extends AsyncTask<String, Void, String[][]> {

		/**
		 * onPostExecute reads only results[0][0], the temperature with the unit suffix appended in
		 * doInBackground.
		 */
		String[][] results;

		/**
		 * params are latitude and longitude as decimal strings. The unit setting selects the "c"
		 * or "f" code passed to the repository. After a successful load, the coordinates are
		 * committed and a degree sign plus C or F is appended to results[0][0]; for example, "21"
		 * becomes "21°C", the two-character suffix that showTemperature later splits off. Any
		 * exception returns null.
		 */
		@Override
		protected String[][] doInBackground(String... params) {
			SharedPreferences preferences = SettingsStore.getPreferences(getApplicationContext());
			SharedPreferences.Editor editor = preferences.edit();
			try {
				TemperatureUnit unit = TemperatureUnitLoader.getTemperatureUnit(getBaseContext());
				switch (unit) {
					case CELSIUS:
						results = WeatherRepository.loadWeatherForCoordinates(
								getApplicationContext(),
								Double.valueOf(params[0]),
								Double.valueOf(params[1]),
								"c",
								preferences,
								editor);
						editor.putString("latitude", params[0] + "");
						editor.putString("longitude", params[1] + "");
						editor.commit();
						results[0][0] = results[0][0] + "\u00B0" + "C";
						return results;
					case FAHRENHEIT:
						results = WeatherRepository.loadWeatherForCoordinates(
								getApplicationContext(),
								Double.valueOf(params[0]),
								Double.valueOf(params[1]),
								"f",
								preferences,
								editor);
						editor.putString("latitude", params[0] + "");
						editor.putString("longitude", params[1] + "");
						editor.commit();
						results[0][0] = results[0][0] + "\u00B0" + "F";
						return results;
				}
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			} catch (XmlPullParserException e) {
				e.printStackTrace();
				return null;
			} catch (Exception e){
				e.printStackTrace();
				return null;
			}
			return results;
		}

		@Override
		protected void onPostExecute(String[][] result) {
			if (result == null) {
				try {
					AnalyticsTracker.getInstance(NotificationService.this).sendEvent(
							"Get Data",
							"In background",
							"Failed",
							12124L);
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				return;
			}
			try {
				AnalyticsTracker.getInstance(NotificationService.this).sendEvent(
						"Get Data",
						"In background",
						"Success",
						12124L);
			} catch (Exception e) {
				e.printStackTrace();
			}
			showTemperature(result[0][0]);
		}
	}

	/**
	 * Fetches weather for the provided city name.
	 */
	private class FetchByCityTask extends AsyncTask<String, Void, String[][]> {

		String[][] results;

		/**
		 * Works like the coordinate fetch, but loads by the name in params[0] through the
		 * repository's fallback and stores no coordinates.
		 */
		@Override
		protected String[][] doInBackground(String... params) {
			SharedPreferences preferences = SettingsStore.getPreferences(getApplicationContext());
			SharedPreferences.Editor editor = preferences.edit();
			try {
				TemperatureUnit unit = TemperatureUnitLoader.getTemperatureUnit(getBaseContext());
				switch (unit) {
					case CELSIUS:
						results = WeatherRepository.loadWeatherWithFallback(
								getApplicationContext(),
								params[0],
								"c",
								preferences,
								editor);
						results[0][0] = results[0][0] + "\u00B0" + "C";
						return results;
					case FAHRENHEIT:
						results = WeatherRepository.loadWeatherWithFallback(
								getApplicationContext(),
								params[0],
								"f",
								preferences,
								editor);
						results[0][0] = results[0][0] + "\u00B0" + "F";
						return results;
				}
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			} catch (XmlPullParserException e) {
				e.printStackTrace();
				return null;
			} catch (Exception e){
				return null;
			}
			return results;
		}

		@Override
		protected void onPostExecute(String[][] result) {
			if (result == null) {
				try {
					AnalyticsTracker.getInstance(NotificationService.this).sendEvent(
							"Get Data",
							"In background",
							"Failed",
							12124L);
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				return;
			}
			try {
				AnalyticsTracker.getInstance(NotificationService.this).sendEvent(
						"Get Data",
						"In background",
						"Success",
						12124L);
			} catch (Exception e) {
				e.printStackTrace();
			}
			showTemperature(result[0][0]);
		}
	}

	/**
	 * Check if any network is connected and we are online
	 */
	private boolean isNetworkConnected() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		return ni != null && ni.isConnected();
	}

	/**
	 * Maps the stored refresh setting index to minutes: 0 is 10, 1 is 30, 2 and any unknown index
	 * are 60, 3 is 180, 4 is 360, 5 is 720 and 6 is 1440. For index 3 the result is 180 * 60 *
	 * 1000 = 10,800,000 ms.
	 */
	private long getRefreshIntervalMillis() {
		long minutes;
		switch (SettingsStore.getRefreshInterval(this)) {
			case 0:
				minutes = 10;
				break;
			case 1:
				minutes = 30;
				break;
			case 2:
			default:
				minutes = 60;
				break;
			case 3:
				minutes = 180;
				break;
			case 4:
				minutes = 360;
				break;
			case 5:
				minutes = 720;
				break;
			case 6:
				minutes = 1440;
				break;
		}
		return minutes * 60 * 1000;
	}

	private void scheduleRefresh() {
		// Removing pending messages first keeps at most one refresh queued, however often this is
		// called.
		refreshHandler.removeMessages(123);
		refreshHandler.sendEmptyMessageDelayed(123, getRefreshIntervalMillis());
	}

	/**
	 * Splits off the last two characters as the unit symbol: "21°C" gives "21" and "°C". A string
	 * under two characters, or null, leaves both parts empty. Failures while updating the display
	 * are printed, not thrown.
	 */
	private void showTemperature(String formattedTemperature) {
		Log.d("Thermometer", "NotificationService showing new temperature: " + formattedTemperature);
		String symbol = "";
		String temperature = "";
		try {
			symbol = formattedTemperature.substring(formattedTemperature.length() - 2);
		} catch (Exception e) {
		}
		try {
			temperature = formattedTemperature.substring(0, formattedTemperature.length() - 2);
		} catch (Exception e) {
		}
		try {
			WeatherNotifier.updateTemperature(this, temperature, symbol);
			sendBroadcast(new Intent("com.rennenia.thermometer.WEATHER_UPDATED"));
			updateWidgets();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void refreshLocation() {
		Log.d("ThermoUpdate", "update Time");
		// In follow mode the next refresh is scheduled here as well, so that a timeout, no
		// network or an empty name from CurrentLocation's broadcast does not end the refreshes.
		if (SettingsStore.getLocationMode(this).equals(LocationMode.FOLLOW_LOCATION)) {
			CurrentLocation.startIfNeeded(this);
			scheduleRefresh();
		} else {
			updateNotification();
		}
	}

	private void updateWidgets() {
		Intent intent = new Intent(this, ThermometerAppWidgetProvider.class);
		intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplication());
		// Sends the update to every widget instance of this provider.
		int[] ids = appWidgetManager.getAppWidgetIds(new ComponentName(getApplication(), ThermometerAppWidgetProvider.class));
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
		sendBroadcast(intent);
	}

	/**
	 * Fetches weather forecast for the last location saved by user or for the current detected location and loads it
	 * into the foreground notification.
	 */
	public void updateNotification() {
		Log.d("ThermoUpdate", "updateNotification");
		try {
			// When offline, no fetch is started, but the refresh below is still scheduled, so the
			// next attempt comes after one interval.
			if (isNetworkConnected()) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						SharedPreferences preferences = SettingsStore.getPreferences(getApplicationContext());
						Log.d("ThermoUpdate", "updating notification");
						// The fetch uses coordinates when location_by_user is false (it defaults
						// to true) or no current_location name is stored. It runs only if both
						// latitude and longitude are non-empty; otherwise nothing is fetched this
						// time. When a name is stored and location_by_user is true, the fetch goes
						// by name.
						if (!preferences.getBoolean("location_by_user", true) || preferences.getString("current_location", "").isEmpty()) {
							// if the user location was not used or the name was not detected
							if (!preferences.getString("latitude", "").isEmpty() && !preferences.getString("longitude", "").isEmpty()) {
								new FetchByCoordinatesTask().execute(preferences.getString("latitude", ""), preferences.getString("longitude", ""));
								Log.d("ThermoUpdate", "location: " + preferences.getString("latitude", "") + ", " + preferences.getString("longitude", ""));
							}
						} else {
							new FetchByCityTask().execute(preferences.getString("current_location", ""));
							Log.d("ThermoUpdate", "location: " + preferences.getString("current_location", ""));
						}
					}
				});
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		scheduleRefresh();
	}

	private final BroadcastReceiver locationReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent == null) {
				return;
			}
			switch (intent.getAction()) {
				case "com.rennenia.thermometer.SETTINGS_CHANGED":
				case "com.rennenia.thermometer.USER_LOCATION_CHANGED":
					updateNotification();
					break;
				case "com.rennenia.thermometer.GPS_LOCATION_CHANGED":
					Bundle extras = intent.getExtras();
					// A timeout from CurrentLocation carries no coordinates, and refreshLocation
					// has already scheduled the next try.
					if (extras.containsKey("timer_expired")) {
						// nothing to do here
						return;
					}
					double latitude = extras.getDouble("latitude");
					double longitude = extras.getDouble("longitude");
					// When offline, the fix is dropped without being stored.
					if (!isNetworkConnected()) {
						return;
					}

					String location = CurrentLocation.getLocationName(intent);

					// Only a non-empty name stores the fix. current_location_location is the name
					// onStartCommand shows on the next start, and updateNotification then fetches
					// weather for the new position.
					if (location != null && !location.isEmpty()) {
						getSharedPreferences("settings", MODE_PRIVATE).edit()
								.putString("latitude", Double.toString(latitude))
								.putString("longitude", Double.toString(longitude))
								.putString("current_location_location", location)
								.commit();

						updateNotification();
					}

					break;
			}
		}
	};
}
