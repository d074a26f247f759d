package com.rennenia.thermometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.rennenia.thermometer.activity.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class MainScreenTest extends AppTestBase {

    @Test
    public void placeTypedIntoTheDialogGetsItsWeather() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.location_dialog_et)).setText("London");
        dialog.findViewById(R.id.location_dialog_search).performClick();

        TextView temperature = activity.findViewById(R.id.temperature_tv);
        waitFor(() -> temperature.getText().length() > 0);
        assertEquals("LONDON", ((TextView) activity.findViewById(R.id.main_localization)).getText().toString());
        assertEquals("\u00B0C", ((TextView) activity.findViewById(R.id.temperature_tv_unit)).getText().toString());
        System.out.println(temperature.getText() + " " + ((TextView) activity.findViewById(R.id.main_forecast_first_temp)).getText()
            + " " + ((TextView) activity.findViewById(R.id.main_sunrise)).getText());
    }
}
