// Stand-in for the remote ad configuration update, whose service is not part of this build:
// the task fetches nothing and changes nothing; it only logs that it ran.
package com.rennenia.applib.a4u;

import android.content.Context;
import android.util.Log;

public class A4uUpdateTask {

	private static final String TAG = "A4uUpdateTask";

	private final byte licenseState;

	public A4uUpdateTask(byte licenseState) {
		this.licenseState = licenseState;
	}

	/**
	 * The task finishes within {@link #execute(Context)}, so none is ever running.
	 */
	public static boolean isRunning() {
		return false;
	}

	public void execute(Context context) {
		Log.d(TAG, "Remote ad configuration not fetched (license state " + licenseState + ")");
	}
}
