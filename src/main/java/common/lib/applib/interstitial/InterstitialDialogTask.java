// Stand-in for the loader of house-ad interstitial dialogs, whose ad service is not part of this
// build: there is no house ad to show, so the task reports a null dialog on the main thread.
package common.lib.applib.interstitial;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public abstract class InterstitialDialogTask {

	private final boolean isOnResume;

	public InterstitialDialogTask(Activity activity, boolean isOnResume) {
		this.isOnResume = isOnResume;
	}

	public abstract void onDialogLoaded(InterstitialDialog dialog, boolean isOnResume);

	public void execute() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				onDialogLoaded(null, isOnResume);
			}
		});
	}
}
