/*
 * Supplies the three pager pages: position 0 builds a settings fragment, 1 a shop fragment and 2 a
 * widget fragment. Each gets a one-entry argument bundle whose value is the position plus one. The
 * settings fragment built most recently is kept so the hosting activity can reach it.
 */
package com.rennenia.thermometer;

import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.rennenia.thermometer.fragment.SettingsFragment;
import com.rennenia.thermometer.fragment.ShopFragment;
import com.rennenia.thermometer.fragment.WidgetFragment;

/**
 * Adapter for view pager.
 * 
 */
public class TabPagerAdapter extends FragmentPagerAdapter {
    /**
     * Null until getItem(0) has run, and replaced each time position 0 is built again.
     */
    private SettingsFragment settingsFragment;

    public TabPagerAdapter(FragmentManager fm) {
        super(fm);
    }

	@Override
	public int getCount() {
		// count of tabs
		return 3;
	}

	@Override
	public Fragment getItem(int i) {
		Fragment fragment = null;
		Bundle args = null;
		Log.d("Callback", "count = " + i);
		switch(i) {
		case 0:
			// settings tab
			fragment = new SettingsFragment();
            settingsFragment = (SettingsFragment) fragment;
			args = new Bundle();
			args.putInt("settings", i + 1);
			fragment.setArguments(args);
			break;
		case 1:
			// shop tab
			fragment = new ShopFragment();
			args = new Bundle();
			args.putInt("shop", i + 1);
			fragment.setArguments(args);
			break;
		case 2:
			// widgets tab
			fragment = new WidgetFragment();
			args = new Bundle();
			args.putInt("widget", i + 1);
			fragment.setArguments(args);
			break;
		}
		// A position outside 0 to 2 matches no case and returns null.
		return fragment;
	}

    public SettingsFragment getSettingsFragment() {
        return settingsFragment;
    }
}
