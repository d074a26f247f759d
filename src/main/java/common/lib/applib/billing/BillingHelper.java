// Stand-in for the billing service (in-app purchases), which is not part of this build: set-up
// always succeeds, no purchase flow is ever started and no purchase is ever owned, so the app
// stays unpaid.
package common.lib.applib.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import common.lib.applib.support.Purchase;
import common.lib.applib.util.BillingSkus;

public class BillingHelper {

	public interface Listener {

		void onSetupFinished(boolean success);

		void onPurchaseResult(String sku, boolean success);

		void onPurchaseStarted();

		void onPurchaseFinished(Purchase purchase);
	}

	private Listener listener;

	private BillingHelper(Listener listener) {
		this.listener = listener;
	}

	public static class Builder {

		private Listener listener;

		public Builder(Activity activity, BillingSkus skus) {
		}

		public Builder setListener(Listener listener) {
			this.listener = listener;
			return this;
		}

		/**
		 * Creates the helper; set-up finishes successfully once, on the main thread after
		 * this returns.
		 */
		public BillingHelper build() {
			final BillingHelper helper = new BillingHelper(listener);
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					if (helper.listener != null) {
						helper.listener.onSetupFinished(true);
					}
				}
			});
			return helper;
		}
	}

	public void pause() {
	}

	public void resume() {
	}

	public void disconnect() {
	}

	/**
	 * After release the listener is no longer called.
	 */
	public void release(Activity activity) {
		listener = null;
	}

	/**
	 * No purchase flow is ever started, so no result is ours.
	 *
	 * @return false, the result was not handled
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}
}
