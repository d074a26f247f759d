package com.rennenia.thermometer.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.Window;

import com.rennenia.thermometer.R;

/**
 * Builds the place dialogs of the main and settings screens: a dialog without a title that
 * holds one layout.
 */
public class DialogFactory {

    /**
     * The place-name dialog: an input field, a search button and a GPS button.
     */
    public static Dialog createLocationDialog(Activity activity) {
        return createDialog(activity, R.layout.pick_city_dialog);
    }

    /**
     * The list of geocoder matches, in the ListView pick_localization_list.
     */
    public static Dialog createPickLocationDialog(Context context) {
        return createDialog(context, R.layout.pick_localization_dialog);
    }

    private static Dialog createDialog(Context context, int layout) {
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(layout);
        return dialog;
    }
}
