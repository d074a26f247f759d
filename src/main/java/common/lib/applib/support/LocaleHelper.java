package common.lib.applib.support;

import android.app.Activity;
import android.app.Application;
import android.content.res.Configuration;
import android.content.res.Resources;

/**
 * Keeps the library's resources in the locale of the device.
 */
public final class LocaleHelper {

	private LocaleHelper() {
	}

	/**
	 * Called from an activity's constructor, before it has a context. The library keeps no locale
	 * of its own, so the activity needs no set-up.
	 */
	public static void attach(Activity activity) {
	}

	/**
	 * Brings the application's resources, which the library reads through the application
	 * context, to the locale of the new configuration.
	 */
	@SuppressWarnings("deprecation")
	public static void applyConfiguration(Application application, Configuration newConfig) {
		Resources res = application.getResources();
		Configuration current = res.getConfiguration();
		if (newConfig.locale != null && !newConfig.locale.equals(current.locale)) {
			Configuration config = new Configuration(current);
			config.setLocale(newConfig.locale);
			res.updateConfiguration(config, res.getDisplayMetrics());
		}
	}
}
