/*
 * Builds an exit confirmation entirely in its constructor: a title, a message and two buttons.
 * Only "Yes" runs the subclass's onExitConfirmed.
 */
package common.lib.applib.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import common.lib.applib.R;

/**
 * Asks whether to exit the app; "Yes" calls {@link #onExitConfirmed()}.
 */
public abstract class ExitDialog extends AlertDialog {

	public ExitDialog(Context context) {
		super(context);
		setTitle(R.string.applib_exit_title);
		setMessage(context.getString(R.string.applib_exit_message));
		setButton(BUTTON_POSITIVE, context.getString(R.string.applib_exit_yes),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						onExitConfirmed();
					}
				});
		// A null listener means "No" only dismisses the dialog.
		setButton(BUTTON_NEGATIVE, context.getString(R.string.applib_exit_no),
				(DialogInterface.OnClickListener) null);
	}

	public abstract void onExitConfirmed();
}
