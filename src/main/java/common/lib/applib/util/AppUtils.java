package common.lib.applib.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import common.lib.applib.R;

public final class AppUtils {

	private static final String TAG = "AppUtils";

	private static final String PREFS_NAME = "applib_prefs";

	private static final String FULL_VERSION_PURCHASED = "FULL_VERSION_PURCHASED";
	private static final String PAID_PURCHASED = "PAID_PURCHASED";
	private static final String PROMO_PURCHASED = "PROMO_PURCHASED";
	/**
	 * Set by BaseActivity.showRateUs when the user chose to rate the app.
	 */
	private static final String RATE_US_CLICKED = "RATE_US_CLICKED";
	private static final String TRACKING_ALLOWED = "TRACKING_ALLOWED";

	private static boolean trackingStarted;

	private AppUtils() {
	}

	/**
	 * The library's preferences.
	 */
	public static SharedPreferences getPrefs(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * True when the active network is connected; NetworkInfo is used because minSdk is 21.
	 */
	@SuppressWarnings("deprecation")
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			return false;
		}
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static void setFullVersionPurchased(Context context, boolean purchased) {
		getPrefs(context).edit().putBoolean(FULL_VERSION_PURCHASED, purchased).apply();
	}

	public static void setPaidPurchased(Context context, boolean purchased) {
		getPrefs(context).edit().putBoolean(PAID_PURCHASED, purchased).apply();
	}

	public static void setPromoPurchased(Context context, boolean purchased) {
		getPrefs(context).edit().putBoolean(PROMO_PURCHASED, purchased).apply();
	}

	/**
	 * Premium is any of the three purchases: full version, paid or promo.
	 */
	public static boolean isPremium(Context context) {
		SharedPreferences prefs = getPrefs(context);
		return prefs.getBoolean(FULL_VERSION_PURCHASED, false)
		       || prefs.getBoolean(PAID_PURCHASED, false)
		       || prefs.getBoolean(PROMO_PURCHASED, false);
	}

	/**
	 * Every premium purchase removes the ads.
	 */
	public static boolean isAdFree(Context context) {
		return isPremium(context);
	}

	/**
	 * The ten-minute refresh is a premium feature.
	 */
	public static boolean supportsTenMinRefresh(Context context) {
		return isPremium(context);
	}

	/**
	 * Rating is offered until the user has chosen to rate the app.
	 */
	public static boolean isRateAllowed(Context context) {
		return !getPrefs(context).getBoolean(RATE_US_CLICKED, false);
	}

	public static boolean isTrackingAllowed(Context context, boolean defaultValue) {
		return getPrefs(context).getBoolean(TRACKING_ALLOWED, defaultValue);
	}

	public static boolean isTrackingStarted(Context context) {
		return trackingStarted;
	}

	/**
	 * Starts tracking of the given screen if the user allows tracking; tracking goes to the log.
	 */
	public static void startTracking(Context context, String trackingId) {
		if (isTrackingAllowed(context, true)) {
			trackingStarted = true;
			Log.d(TAG, "Tracking started: " + trackingId);
		}
	}

	public static void initTracking(String trackingId) {
		Log.d(TAG, "Tracking id: " + trackingId);
	}

	public static void stopSound() {
		// The library plays no sound of its own, so there is nothing to stop.
	}

	/**
	 * Opens the app's page in the store app, or on the store web site when no store app is
	 * installed.
	 */
	public static void openStore(Activity activity) {
		String packageName = activity.getPackageName();
		try {
			activity.startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse("market://details?id=" + packageName)));
		} catch (ActivityNotFoundException e) {
			try {
				activity.startActivity(new Intent(Intent.ACTION_VIEW,
						Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
			} catch (ActivityNotFoundException e2) {
				Toast.makeText(activity, R.string.no_app_to_open, Toast.LENGTH_LONG).show();
			}
		}
	}

	public static void openWirelessSettings(Activity activity) {
		activity.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
	}

	/**
	 * Opens a mail to the support address, with app, device and link details below the text.
	 */
	public static void sendFeedback(Activity activity, String publisher, String privacyLink,
			String shareUrl, String shareLink, String termsLink) {
		String email = AppConfig.getInstance(activity).getSupportEmail();
		String appName = activity.getApplicationInfo()
				.loadLabel(activity.getPackageManager()).toString();
		String version = "";
		try {
			version = activity.getPackageManager()
					.getPackageInfo(activity.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.w(TAG, "No package info", e);
		}
		String details = "\n\n--------------------------------------------------"
				+ "\nApp: " + appName + " " + version
				+ "\nAndroid: " + Build.VERSION.RELEASE
				+ "\nModel: " + Build.MODEL
				+ "\nPublisher: " + publisher
				+ "\nApp page: " + shareLink
				+ "\nWeb: " + shareUrl
				+ "\nPrivacy policy: " + privacyLink
				+ "\nTerms: " + termsLink;

		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email));
		intent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
		intent.putExtra(Intent.EXTRA_SUBJECT,
				activity.getString(R.string.applib_feedback_subject, appName));
		intent.putExtra(Intent.EXTRA_TEXT, details);
		activity.startActivity(Intent.createChooser(intent,
				activity.getString(R.string.applib_feedback_title)));
	}

	public static void showAboutDialog(Activity activity, String appName, String appTitle,
			String privacyLink, String supportEmail) {
		new AlertDialog.Builder(activity)
				.setTitle(appName)
				.setMessage(activity.getString(R.string.applib_about_message,
						appTitle, supportEmail, privacyLink))
				.setPositiveButton(android.R.string.ok, null)
				.show();
	}

	public static void showNoConnectionMessage(Context context) {
		Toast.makeText(context, R.string.applib_no_connection, Toast.LENGTH_LONG).show();
	}
}
