// Stand-in for the house-ad interstitial dialog, whose ad service is not part of this build;
// no such dialog is ever loaded.
package common.lib.applib.interstitial;

import android.app.Dialog;
import android.content.Context;

public class InterstitialDialog extends Dialog {

	public InterstitialDialog(Context context) {
		super(context);
	}
}
