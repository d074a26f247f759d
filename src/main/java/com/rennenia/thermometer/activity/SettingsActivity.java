/*
 * Hosts the settings screen as three pages (settings, shop and widget) kept in step with three
 * action-bar tabs. A swipe selects the matching tab, and selecting a tab moves the pager. It also
 * supplies BaseActivity's loading-dialog hooks and requests an ad when the app is not ad-free. It
 * passes the notification-permission result to the settings fragment and, after a refusal, offers
 * the system app settings. Each time the activity stops it broadcasts a settings-changed action.
 */
package com.rennenia.thermometer.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import common.lib.applib.util.AppUtils;

import com.rennenia.applib.activity.BaseActivity;
import com.rennenia.thermometer.R;
import com.rennenia.thermometer.TabPagerAdapter;
import com.rennenia.thermometer.fragment.SettingsFragment;

public class SettingsActivity extends BaseActivity {

	/**
	 * Created anew by each showLoadingDialog call and set back to null by hideLoadingDialog.
	 */
	private Dialog loadingDialog;

    private TabPagerAdapter pagerAdapter;
	private ViewPager viewPager;
    /**
     * Non-null while a permission dialog is showing; either of its buttons sets it back to null.
     */
    private AlertDialog.Builder permissionDialogBuilder;

    private void setupViewPager() {
		// Initialization of the view pager adapter with Settings, Shop and Widget fragments.
		pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());

		viewPager = findViewById(R.id.view_pager);
		viewPager.setAdapter(pagerAdapter);

		// attaching view pager page change listener which selects the specified tab when user swipes tab.
		viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				getSupportActionBar().setSelectedNavigationItem(position);
			}
		});
	}

	private void setupTabs() {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar == null) {
			return;
		}

		// tab navigation mode
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		actionBar.setHomeAsUpIndicator(R.drawable.ic_menu);
		actionBar.setIcon(R.drawable.ic_menu);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);

		//Adding the tab listener, to change pages when on tab selected.
		ActionBar.TabListener tabListener = new ActionBar.TabListener(){
			@Override
			public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
			}

			@Override
			public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
			}

			// tab.getPosition() serves as the page index. This holds because tabs are added in the
			// adapter's order: settings, shop, widget.
			@Override
			public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
				// view pager follows the chosen tab
				viewPager.setCurrentItem(tab.getPosition());
			}
		};

		// Adding Settings tab
		actionBar.addTab(
				actionBar.newTab()
						.setText(getResources().getString(R.string.settings))
						.setTabListener(tabListener));
		// Adding Shop tab
		actionBar.addTab(
				actionBar.newTab()
						.setText(getResources().getString(R.string.shop))
						.setTabListener(tabListener));
		// Adding Widget tab
		actionBar.addTab(
				actionBar.newTab()
						.setText(getResources().getString(R.string.widget))
						.setTabListener(tabListener));

	}

	private void onPermissionDialogCancelled(DialogInterface dialogInterface, int whichButton) {
		permissionDialogBuilder = null;
	}

	private void onPermissionDialogSettings(DialogInterface dialogInterface, int whichButton) {
		permissionDialogBuilder = null;
		// Only the positive button opens the app's details page in system settings. Either button
		// clears the builder, so a later refusal can show the dialog again.
		if (DialogInterface.BUTTON_POSITIVE == whichButton) {
			Intent i = new Intent();
			i.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
			i.addCategory(Intent.CATEGORY_DEFAULT);
			i.setData(Uri.parse("package:" + getPackageName()));
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			startActivity(i);
		}
	}

	@Override
	protected boolean isAdBlocked() {
		return true;
	}

	@Override
	protected void showLoadingDialog() {
		// A fullscreen, transparent, non-cancelable dialog, so it stays up until hideLoadingDialog
		// dismisses it.
		loadingDialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		loadingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		loadingDialog.setCancelable(false);
		loadingDialog.setContentView(R.layout.progress_dialog);
		loadingDialog.show();
	}

	@Override
	protected void hideLoadingDialog() {
		if (loadingDialog != null) {
			if (loadingDialog.isShowing()) {
				// Any exception from dismiss is ignored. The field is cleared either way, so the
				// next show builds a new dialog.
				try {
					loadingDialog.dismiss();
				} catch (Exception e) {
					
				}
			}
			loadingDialog = null;
		}
	}

	public void refreshSettings() {
		showAdBlockPurchase();
	}

    @Override
    @SuppressLint("MissingSuperCall")
    public void onCreate(Bundle savedInstanceState) {
        // initActivity is called here instead of super.onCreate, hence the MissingSuperCall
        // suppression. The pager is set up before the tabs because the tab listener moves it
        // whenever a tab is selected, which can already happen while tabs are added.
        super.initActivity(savedInstanceState, 5, 0, 0);
        setContentView(R.layout.activity_settings);
		setupViewPager();
		setupTabs();

		if (!AppUtils.isAdFree(this)) {
			requestAdWithDefaultTimeout(true);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The settings fragment is told the result only if it has been created.
		if (requestCode == SettingsFragment.NOTIFICATIONS_PERMISSION_REQUEST_CODE) {
			// Only the first result is checked; an empty array, as when the request is
			// interrupted, counts as a refusal.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				if (pagerAdapter.getSettingsFragment() != null) {
					pagerAdapter.getSettingsFragment().setStatusBarNotification(true);
				}
				return;
			} else {
				if (pagerAdapter.getSettingsFragment() != null) {
					pagerAdapter.getSettingsFragment().setStatusBarNotification(false);
				}
				// The builder field acts as a guard: while a dialog from an earlier refusal is
				// still open, no second one is built.
				if (permissionDialogBuilder == null) {
					permissionDialogBuilder = new AlertDialog.Builder(this);
					permissionDialogBuilder.setMessage(getString(R.string.notification_permissions));
					permissionDialogBuilder.setCancelable(false);
					permissionDialogBuilder.setNegativeButton(
							getString(R.string.cancel),
							(dialogInterface, whichButton) -> onPermissionDialogCancelled(dialogInterface, whichButton));
					permissionDialogBuilder.setPositiveButton(
							getString(R.string.settings),
							(dialogInterface, whichButton) -> onPermissionDialogSettings(dialogInterface, whichButton));
					permissionDialogBuilder.show();
				}
			}
		}
	}

    @Override
    protected void onStop() {
        // Send broadcast that the settings have changed
        Intent intent = new Intent("com.rennenia.thermometer.SETTINGS_CHANGED");
        // Sent before super.onStop on every stop, including when another activity covers this one.
        sendBroadcast(intent);

        super.onStop();
    }

}
