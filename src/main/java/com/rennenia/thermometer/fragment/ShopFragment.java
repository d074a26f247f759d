/*
 * Shows the shop screen and wires its buy button. onCreateView inflates the layout, then
 * onViewCreated sizes the button text and sends clicks to the hosting SettingsActivity. For a
 * premium user it hides the button and shows the already-purchased text held by the activity.
 */
package com.rennenia.thermometer.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import common.lib.applib.util.AppUtils;

import com.rennenia.thermometer.R;
import com.rennenia.thermometer.activity.SettingsActivity;

import java.util.Locale;

public class ShopFragment extends Fragment {

    private Button buyButton;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        buyButton = view.findViewById(R.id.settings_buy_button);
        buyButton.setTextSize(15);
        // Italian gets the smaller size, 12 instead of 15, whatever region the locale has.
        if (Locale.getDefault().getLanguage().equalsIgnoreCase("it")) {
            buyButton.setTextSize(12);
        }
        // The cast needs the host activity to be a SettingsActivity.
        buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((SettingsActivity) getActivity()).refreshSettings();
            }
        });

        if (AppUtils.isPremium(view.getContext())) {
            buyButton.setVisibility(View.GONE);
            getActivity().findViewById(R.id.settings_already_purchased_tv).setVisibility(View.VISIBLE);
        }
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_shop_layout, container, false);
    }
}
