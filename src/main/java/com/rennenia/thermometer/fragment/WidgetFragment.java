/*
 * Only inflates the widget layout into its container, without attaching it; there is no state or
 * logic.
 */
package com.rennenia.thermometer.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.rennenia.thermometer.R;

public class WidgetFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_widget_layout, container, false);
    }

}
