// Stand-in for the analytics service, which is not part of this build: events are written to
// the log and sent nowhere.
package common.lib.applib.util;

import android.content.Context;
import android.util.Log;

public class AnalyticsTracker {

	private static final String TAG = "AnalyticsTracker";

	private static AnalyticsTracker instance;

	private AnalyticsTracker() {
	}

	public static synchronized AnalyticsTracker getInstance(Context context) {
		if (instance == null) {
			instance = new AnalyticsTracker();
		}
		return instance;
	}

	public void sendEvent(String category, String action, String label, long value) {
		Log.i(TAG, category + " / " + action + " / " + label + " / " + value);
	}
}
