/*
 * Base activity that puts each subclass layout inside a shared frame holding a splash image, a
 * banner area, a placeholder ad button and a side drawer, and runs ads, billing, game sign-in,
 * tracking and recommendation scheduling around the activity lifecycle. Two bitmasks decide what
 * runs: launchFlags, passed to initActivity and tested by hasFeature, and features, read from the
 * FEAT preference and reloaded in onStart and on the a4u_config_updated broadcast. initActivity
 * must run first (onCreate does this through initWithDefaults): it sets contentContainer, which
 * the setContentView overrides fill, and appConfig, which most getters read. Interstitials go from
 * requestAd through loadInterstitialAdWithDelay to the wrapper from wrapAdListener, and these
 * share adRequestTime, adTimeout and adFinished to apply a timeout.
 */
package com.rennenia.applib.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.rennenia.applib.a4u.A4uAdConfig;
import com.rennenia.applib.a4u.A4uUpdateTask;
import com.rennenia.applib.recom.RecomScheduler;
import com.rennenia.applib.recom.RecomUpdater;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import common.lib.applib.R;
import common.lib.applib.interstitial.InterstitialDialog;
import common.lib.applib.interstitial.InterstitialDialogTask;
import common.lib.applib.dialog.ExitDialog;
import common.lib.applib.billing.BillingHelper;
import common.lib.applib.util.AnalyticsTracker;
import common.lib.applib.util.AppConfig;
import common.lib.applib.util.AppUtils;
import common.lib.applib.util.BillingSkus;
import common.lib.applib.menu.MenuAdapter;
import common.lib.applib.menu.MenuHeaderData;
import common.lib.applib.menu.MenuHeaderViews;
import common.lib.applib.menu.MenuItem;
import common.lib.applib.support.LocaleHelper;
import common.lib.applib.support.Purchase;
import common.lib.games.helper.GameHelper;

public class BaseActivity extends AppCompatActivity {

	/**
	 * Runs at construction, so LocaleHelper.attach is called before any lifecycle callback of the
	 * activity.
	 */
	public BaseActivity() {
		super();
		LocaleHelper.attach(this);
	}

	private static final String GOOGLE_PLUS_LOGGED_IN = "GooglePlusLoggedIN";
	private static final String FEAT = "Feat";

	/**
	 * The intent actions up to RATE_US_CLICKED are added to the IntentFilter in setupAppServices
	 * and dispatched by ActionReceiver.
	 */
	private static final String FINISH_REQUEST = "com.rennenia.applib.activity.AlertActivity.FINISH_REQUEST";
	private static final String BUY_ADBLOCK = "com.rennenia.applib.activity.AlertActivity.BUY_ADBLOCK";
	private static final String A4U_CLOSING = "com.rennenia.applib.activity.AlertActivity.A4UCLOSING";
	private static final String SHARE_SELECTED = "SHARE_SELECTED";
	/**
	 * Preference key for the millisecond time of the last recommendation start; startRecomService
	 * writes it and isRecomDue reads it.
	 */
	private static final String LAST_RECOM_GENERATION = "LAST_RECOM_GENERATION";
	private static final String APPLIB_TAG = "Applib BaseActivity ";
	/**
	 * Used both as a broadcast action and as the boolean preference key that the rate dialog sets.
	 */
	private static final String RATE_US_CLICKED = "RATE_US_CLICKED";

	/**
	 * Default interval between recommendation generations.
	 */
	private static final long RECOM_UPDATE_INTERVAL = 24 * 60 * 60 * 1000;

	/**
	 * Placeholder button looked up again in refreshAds and updateAdView; shown when the banner
	 * fails to load and hidden once it loads.
	 */
	private ImageView adButton;

	/**
	 * Optional outer listener; the banner callbacks and the offline path in updateAdView forward
	 * to it only when it is non-null.
	 */
	private AdListener adListener;

	/**
	 * True after the banner's onAdLoaded and false after a load failure; createAdClickListener
	 * branches on it.
	 */
	private boolean adLoaded;

	/**
	 * When true, refreshAds removes the banner and hides the button in the same way as for an
	 * ad-free user.
	 */
	private boolean adsSuppressed;

	private Handler handler;

	private AppConfig appConfig;

	/**
	 * Fallback for the FEAT preference when no value is stored.
	 */
	private int defaultFeatures;

	/**
	 * Host view inside base_activity; the setContentView overrides cast and fill it, so they need
	 * initActivity to have run first.
	 */
	protected View contentContainer;
	/**
	 * Time of the last back press that showed the "press back again" toast; onBackPressed compares
	 * against it with a 2000 ms window.
	 */
	private long lastBackPressTime;

	private View footerView;

	private BillingHelper billingHelper;

	/**
	 * Registered in setupAppServices; onDestroy unregisters it only when it is non-null.
	 */
	private ActionReceiver actionReceiver;

	/**
	 * Full-screen transparent dialog shown while an interstitial loads; hideLoadingDialog
	 * dismisses it and sets it back to null.
	 */
	private Dialog loadingDialog;

	protected boolean debugLogging;

	/**
	 * While true, onPause, onStop and onDestroy call AppUtils.stopSound. It is set false before
	 * handing off to the store or feedback, and set true again in onRestart, onResume and onStart.
	 */
	protected boolean soundEnabled = true;

	/**
	 * While false, onBackPressed ignores the back key; initActivity clears it and sets it again
	 * once the content becomes visible.
	 */
	protected boolean interactive = true;

	/**
	 * If an app window has focus 
	 */
	protected boolean hasFocus = true;

	/**
	 * Bitmask tested by hasFeature; it stays 1 until initActivity replaces it.
	 */
	private int launchFlags = 1;

	/**
	 * Last interstitial handed over by the load callback; the runnable posted by the wrapper's
	 * onAdLoaded shows it.
	 */
	private InterstitialAd interstitialAd;
	/**
	 * Wrapper built by wrapAdListener for the current load. The load and full-screen callbacks
	 * read this field when they fire, so they reach whichever wrapper the latest load installed.
	 */
	private AdListener interstitialListener;

	/**
	 * Schedules an ad update on the next {@code onPostResume}.
	 */
	protected boolean showAdOnResume = false;

	/**
	 * Millisecond time at which requestAd started; the wrapper measures elapsed time from it
	 * against adTimeout.
	 */
	private long adRequestTime = 0;

	/**
	 * Interstitial timeout in ms; each requestAd replaces it with its own timeout, and the
	 * fallback configs receive it.
	 */
	private long adTimeout = 10 * 1000;

	/**
	 * The helper object for connecting to Google Play Game Services
	 */
	protected GameHelper gameHelper;

	/**
	 * Client type passed to the game helper.
	 */
	protected int gameClientType = 1;
	/**
	 * Set once the interstitial request has finished, loaded or failed.
	 */
	protected boolean adFinished = false;

	/**
	 * Cache filled by getPrefs on first use.
	 */
	private SharedPreferences prefs;

	/**
	 * Dialog delivered by InterstitialDialogTask; showPendingDialog shows it and clears it, and it
	 * is null when offline or ad-free.
	 */
	private InterstitialDialog pendingDialog = null;

	/**
	 * Null until setupDrawer runs, so closeDrawer and onBackPressed check it first.
	 */
	private DrawerLayout drawerLayout;

	private MenuAdapter menuAdapter;

	/**
	 * Set in onStart only when tracking is allowed; onStop uses it to report that tracking was
	 * turned off in the meantime.
	 */
	private AnalyticsTracker analytics;

	/**
	 * Second bitmask from the FEAT preference; most is*Enabled checks require a bit here as well
	 * as a launch flag.
	 */
	private int features;

	/**
	 * Views of the side menu header.
	 */
	private MenuHeaderViews menuHeader;

	/**
	 * Shown while the billing helper connects.
	 */
	private ProgressDialog progressDialog;

	/**
	 * Takes the place of super.onCreate: it calls super.onCreate itself, so a subclass overriding
	 * onCreate must call this method, or initWithDefaults, instead. It picks one of three start
	 * paths: launcher with splash, launcher without splash, or any other intent.
	 */
	protected void initActivity(final Bundle savedInstanceState, int launchFlags,
	                            int gameClientType, int defaultFeatures) {
		super.onCreate(savedInstanceState);

		// Blocks the back key until one of the paths below shows the content.
		this.interactive = false;

		this.launchFlags = launchFlags;
		this.defaultFeatures = defaultFeatures;
		handler = new Handler();

		/**
		 * Get saved features.
		 */
		features = getPrefs().getInt(FEAT, this.defaultFeatures);
		// Records the first-launch time only once; later launches keep the stored value.
		if (!getPrefs().contains("APP_FIRST_ENTER_TIME")) {
			getPrefs().edit().putLong("APP_FIRST_ENTER_TIME", System.currentTimeMillis()).apply();
		}

		// Set before setupAppServices, which may create the GameHelper with this client type.
		setGameClientType(gameClientType);
		appConfig = AppConfig.getInstance(getApplicationContext());

		// Calls super because this class's own setContentView overrides put views into
		// contentContainer, which does not exist until base_activity is inflated.
		super.setContentView(R.layout.base_activity);
		contentContainer = findViewById(R.id.content_container);

		// Only launcher intents get the splash and startup flow; other intents show the content at
		// once and defer the ad update to onPostResume.
		if (getIntent().hasCategory(Intent.CATEGORY_LAUNCHER)) {
			// isSplashEnabled needs launch flag 256 and features bit 8.
			if (isSplashEnabled()) {

				// check if both splash and ad is enabled, then use dialog based
				// layout
				if (isInlineAdEnabled()) {
					// start alpha
					final AlphaAnimation fadeIn = new AlphaAnimation(0.0F,
							1.0F);
					// Keeps the splash image opaque once the fade has finished.
					fadeIn.setFillAfter(true);
					// AlphaAnimation 为透明度渐变动画类
					// 第一个参数fromAlpha为开始时的透明度。取值为0.0-1.0，0.0表示完全透明，1.0表示完全不透明,以下透明度定义同此。
					// 第二个参数toAlpha为结束时的透明度。
					fadeIn.setDuration(300); // 动画持续时间，单位为毫秒。
					// 此处是对控件的操作而非对Activity的操作
					findViewById(R.id.splash_image).startAnimation(fadeIn);
					// finish alpha
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							// At 600 ms, after the 300 ms fade, the interstitial dialog starts
							// loading without showing (isOnResume false), and services and billing
							// start.
							loadInterstitialDialog(false);
							setupAppServices();
							showStartupAd();
						}
					}, 600);

					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							// At 3000 ms, whatever dialog has arrived is shown; if none has,
							// showPendingDialog reveals the content and schedules the ad update
							// instead.
							showPendingDialog();
						}
					}, 3000);

				} else {

					// Splash without inline ads: the ad update is scheduled when the splash
					// animation ends, and services start at 300 ms.
					Animation splashAnimation = AnimationUtils
							.loadAnimation(getApplicationContext(),
									R.anim.splash_animation);

					splashAnimation
							.setAnimationListener(new Animation.AnimationListener() {
								@Override
								public void onAnimationEnd(
										final Animation animation) {
									scheduleAdUpdate();
								}

								@Override
								public void onAnimationRepeat(
										final Animation animation) {
									// Do nothing
								}

								@Override
								public void onAnimationStart(
										final Animation animation) {
									// Do nothing
								}

							});

					findViewById(R.id.splash_image).startAnimation(
							splashAnimation);

					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							setupAppServices();
							showStartupAd();
						}
					}, 300);

				}
				// On both splash branches, the content becomes visible and the back key active at
				// 3700 ms, whether or not a dialog was shown.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						contentContainer
								.setVisibility(View.VISIBLE);
						interactive = true;
					}
				}, 3700);

			} else {
				// Without a splash, the dialog is loaded with isOnResume true, so it shows as soon
				// as it arrives; otherwise the ad update waits for onPostResume.
				if (isInlineAdEnabled()) {
					loadInterstitialDialog(true);
				} else {
					showAdOnResume = true;
				}
				contentContainer.setVisibility(View.VISIBLE);
				setupAppServices();
				interactive = true;
			}
		} else {

			contentContainer.setVisibility(View.VISIBLE);
			setupAppServices();
			interactive = true;
			// Schedule the ad update on resume
			showAdOnResume = true;
		}
		// Launch flag 2048 also gates the premium analytics events in the purchase handler.
		if (hasFeature(2048)) {
			AnalyticsTracker.getInstance(this)
					.sendEvent("Premium", "Enter", "Entered", 1L);
		}
	}

	protected void showSideMenuAd() {
		// 1100 is the id createMenuItems gives the remove-ads entry; nothing happens while
		// menuAdapter is null.
		setMenuItemSelected(1100);
	}

	protected MenuItem createMenuItem(int icon, int title) {
		return buildMenuItem(icon, title, false);
	}

	protected MenuItem buildMenuItem(int icon, int title, boolean selected) {
		final MenuItem.Builder builder =
				    new MenuItem.Builder(this, icon, title);
		builder.setSelectedByDefault(selected);
		return builder.build();
	}

	/**
	 * With no banner loaded: online, it opens getStoreUrl with ACTION_VIEW; offline, it calls
	 * AppUtils.openStore. With a banner loaded, only the offline case acts: it turns sound
	 * handling off and opens the store. Online with a loaded banner does nothing.
	 */
	protected View.OnClickListener createAdClickListener() {
		return new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				if (!adLoaded) {
					if (AppUtils.isNetworkAvailable(getApplicationContext())) {

						Intent intent = new Intent(
								Intent.ACTION_VIEW
						);
						intent.setData(Uri.parse(getStoreUrl()));
						startActivity(intent);
						return;
					}
					AppUtils.openStore(BaseActivity.this);
				} else if (!AppUtils.isNetworkAvailable(getApplicationContext())) {
					soundEnabled = false;
					AppUtils.openStore(BaseActivity.this);
				}
			}
		};
	}

	protected AdRequest createAdRequest() {
		return new AdRequest.Builder().build();
	}

	protected boolean shouldShowExitAd() {
		// Overriding this to return true turns on the two-press exit in onBackPressed.
		return false;
	}

	protected MenuHeaderData createSideMenuHeader() {
		return new MenuHeaderData.Builder(this, R.drawable.side_menu_logo, R.string.side_menu_title)
				.build();
	}

	protected MenuAdapter createSideMenuAdapter() {
		// The adapter runs its own click handling first, then hands the id to handleMenuAction.
		return new MenuAdapter(this, createMenuItems()) {
			@Override
			public void onItemClick(int id) {
				super.onItemClick(id);
				BaseActivity.this.handleMenuAction(id);
			}
		};
	}

	/**
	 * Creates base and visible items of the side menu.
	 * You can customize your items here.
	 */
	protected SparseArray<MenuItem> createMenuItems() {
		SparseArray<MenuItem> items = new SparseArray<MenuItem>();
		items.put(1000,
				buildMenuItem(R.drawable.ic_menu_main, R.string.menu_main, true));
		// The remove-ads entry needs launch flag 4 and a user who is not ad-free. Ids 1000 and
		// 1400 have no case in handleMenuAction, so choosing them only closes the drawer.
		if (hasFeature(4) && !AppUtils.isAdFree(this)) {
			items.put(1100,
					createMenuItem(R.drawable.ic_menu_remove_ads, R.string.menu_remove_ads));
		}
		items.put(1200,
				createMenuItem(R.drawable.ic_menu_store, R.string.menu_store));
		items.put(1300,
				createMenuItem(R.drawable.ic_menu_feedback, R.string.menu_feedback));
		items.put(1400,
				createMenuItem(R.drawable.ic_menu_extra, R.string.menu_extra));
		return items;
	}

	protected int getPlaceholderResId() {
		// appConfig is null until initActivity runs, so the built-in placeholder is used before
		// then.
		return appConfig == null
				? R.drawable.ad_placeholder
				: appConfig.getPlaceholderResId();
	}

	protected void initWithDefaults(Bundle savedInstanceState, int launchFlags,
			int gameClientType) {

		// On the first call the field is still its initial 0, so features falls back to 0 when no
		// FEAT value is stored.
		initActivity(savedInstanceState, launchFlags, gameClientType,
				this.defaultFeatures);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
	                                Intent data) {
		super.onActivityResult(requestCode,
				resultCode, data);

		// Pass on the activity result to the helper for handling
		if (gameHelper != null) {
			gameHelper.handleActivityResult(requestCode, resultCode, data);
		}

		if (getLicenseState() == 0 &&
			    billingHelper != null && data != null) {
			billingHelper.handleActivityResult(requestCode, resultCode, data);
		}
	}

	public void showAbout() {
		AppUtils.showAboutDialog(this,
				this.getAppName(),
				this.getAppTitle(),
				this.getPrivacyLink(),
				this.getSupportEmail()
		);
	}

	/**
	 * Inner class, so each action calls methods of this activity: the two closing actions finish
	 * it, and the others route to the purchase, share and rate hooks.
	 */
	public class ActionReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			switch (intent.getAction()) {
				case FINISH_REQUEST:
				case A4U_CLOSING:
					finish();
					break;
				case BUY_ADBLOCK:
					showAdBlockPurchase();
					break;
				case SHARE_SELECTED:
					onShareSelected();
					break;
				case RATE_US_CLICKED:
					onRateUsClicked();
					break;
				case "a4u_config_updated":
					// Reloads the bitmask so the is*Enabled checks use the updated configuration
					// right away.
					features = getPrefs().getInt(FEAT, defaultFeatures);
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Hook with no default behaviour; it is called after the share chooser opens and when the
	 * SHARE_SELECTED broadcast arrives.
	 */
	protected void onShareSelected() {
	}

	/**
	 * Hook with no default behaviour; it is called from the rate dialog and on the RATE_US_CLICKED
	 * broadcast.
	 */
	protected void onRateUsClicked() {
	}

	protected void handleMenuAction(int id) {
		switch (id) {
			case 1100:
				showAdBlockPurchase();
				break;
			case 1200:
				openAppLink();
				break;
			case 1300:
				showFeedback();
				break;
		}

		// The drawer closes after the action has started, for every id including unknown ones.
		closeDrawer();
	}

	protected void showFeedback() {
		// Turned off before leaving the app, so the lifecycle callbacks that follow skip
		// stopSound.
		soundEnabled = false;
		AppUtils.sendFeedback(this, getPublisherName(),
				getPrivacyLink(),
				getShareUrl(),
				getShareLink(),
				getTermsLink()
		);
	}

	/**
	 * Online, it opens getStoreUrl; if startActivity throws, a non-cancelable dialog explains the
	 * error. Offline, it falls back to AppUtils.openStore.
	 */
	protected void openAppLink() {

		if (AppUtils.isNetworkAvailable(getApplicationContext())) {

			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(getStoreUrl()));
			try {
				startActivity(intent);
			} catch (Exception e) {
				// Prefixing "" turns a null message into "null", so the contains checks below
				// cannot throw.
				String error = "" + e.getMessage();
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				// The message is picked by looking for store-specific substrings in the exception
				// text, with a generic store error as the fallback.
				String msg = getString(error.contains("samsungapps")
						                       ? R.string.samsung_store_error :
						                       error.contains("amzn://")
								                       ? R.string.amazon_store_error
								                       : R.string.store_error);
				builder.setMessage(msg);
				builder.setTitle(R.string.store_error_title);
				builder.setNeutralButton("OK",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
				builder.setCancelable(false);
				builder.show();
			}
		} else {
			AppUtils.openStore(this);
		}
	}

	protected void setMenuItemSelected(int itemId) {
		if (menuAdapter != null) {
			menuAdapter.setSelectedItem(itemId);
		}
	}

	/**
	 * Opens the R.string.store_link resource rather than the configured store URL. onStoreOpened
	 * runs only after startActivity succeeds, and a missing handler shows a toast.
	 */
	protected void openStoreLink() {
		if (isOnline()) {
			try {
				startActivity(
						new Intent(Intent.ACTION_VIEW,
								Uri.parse(getString(R.string.store_link))));
				onStoreOpened();
			} catch (ActivityNotFoundException e) {
				Toast.makeText(this, R.string.no_app_to_open,
						Toast.LENGTH_LONG).show();
			}
		} else {
			soundEnabled = false;
			exitToStore();
		}
	}

	protected void onStoreOpened() {
	}

	/**
	 * Asks the user to rate the app; "Rate now" opens the app's store page.
	 */
	protected void showRateUs() {
		new AlertDialog.Builder(this)
				.setTitle(R.string.applib_rate_title)
				.setMessage(R.string.applib_rate_message)
				.setPositiveButton(R.string.applib_rate_now,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Read by AppUtils.isRateAllowed, so the user is not asked again.
								getPrefs().edit().putBoolean(RATE_US_CLICKED, true).apply();
								openAppLink();
								onRateUsClicked();
							}
						})
				.setNegativeButton(R.string.applib_rate_later, null)
				.show();
	}

	/**
	 * Rating needs the store, so it is offered only online.
	 */
	protected boolean isRateUsEnabled() {
		return isOnline();
	}

	protected void showLikeUs() {
		openAppLink();
	}

	protected void shareApp() {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, getAppName());
		intent.putExtra(Intent.EXTRA_TEXT, getShareLink());
		startActivity(Intent.createChooser(intent, getString(R.string.applib_share_title)));
		// Called as soon as the chooser launches; it does not wait to learn whether anything was
		// shared.
		onShareSelected();
	}

	/**
	 * Opens the publisher's page in the store.
	 */
	protected void showOtherApps() {
		openStoreLink();
	}

	protected void exitToStore() {
		soundEnabled = false;
		AppUtils.openStore(BaseActivity.this);
	}

	/**
	 * Purchase hooks with no default behaviour; the billing listener calls them on the UI thread.
	 */
	protected void onPremiumChecked(Purchase premiumPurchase) {
	}
	protected void onPromoPurchased() {
	}
	protected void onPurchaseDone(Purchase purchase) {
	}
	protected void onPurchaseCancelled(Purchase purchase) {
	}
	protected void onPaidPurchased() {
	}

	public GameHelper getGameHelper() {
		// Creates the helper lazily, only for subclasses that implement GameHelperListener; any
		// other subclass gets null and a warning on every call.
		if (this instanceof GameHelper.GameHelperListener) {
			if (gameHelper == null) {
				gameHelper = new GameHelper(this, gameClientType);
				gameHelper.setDebugLogging(debugLogging);
			}
			return gameHelper;
		} else {
			logWarning(
					"This Class is not implementing GameHelperListener the method getGameHelper will always return null");
			return null;
		}
	}

	protected static void logWarning(String message) {
		Log.w(APPLIB_TAG, "AppLib Warning: " + message);
	}

	/**
	 * Pauses the billing helper when the license state is 0.
	 */
	protected void stopBillingIfNeeded() {
		if (getLicenseState() == 0) {
			pauseBillingHelper();
		}
	}

	private void setupDrawer() {

		this.drawerLayout =
				    findViewById(R.id.drawer_layout);

		// Launch flag 1024 unlocks the drawer. Without it the drawer stays locked closed and the
		// method returns before building the menu, so menuAdapter stays null.
		if (hasFeature(1024)) {
			drawerLayout
					.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
		} else {
			drawerLayout
					.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
			return;
		}

		ListView drawerList = findViewById(R.id.drawer_list);

		footerView = findViewById(R.id.side_menu_footer);
		// A footer is inflated and added only when the layout has none and the list has no footer
		// yet; otherwise an existing footer root is looked up. This keeps repeated calls from
		// adding a second footer.
		if (footerView == null && drawerList
				           .getFooterViewsCount() == 0) {

			footerView = getLayoutInflater().inflate(
					R.layout.side_menu_footer,
					drawerList, false);

			drawerList.addFooterView(footerView);
		} else if (footerView == null) {
			footerView = findViewById(R.id.side_menu_footer_root);
		}

		if (footerView != null) {
			View storeButton = footerView.findViewById(R.id.store_button);
			if (storeButton != null) {
				storeButton.setOnClickListener(
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								openStoreLink();
							}
						});
			}
		}

		// The header is inflated once, and is added only when the list has no header views, which
		// keeps repeated calls from adding duplicates.
		if (menuHeader == null) {
			View header = getLayoutInflater().inflate(R.layout.side_menu_header,
					drawerList, false);
			if (header != null) {
				menuHeader = new MenuHeaderViews();
				menuHeader.container = header.findViewById(R.id.side_menu_header_container);
				menuHeader.titleView = header
						                       .findViewById(R.id.side_menu_header_title);
				menuHeader.iconView = header
						                      .findViewById(R.id.side_menu_header_icon);
			}
			if (drawerList.getHeaderViewsCount() == 0) {
				drawerList.addHeaderView(header);
			}
		}

		// A subclass can return null from createSideMenuHeader to keep the inflated header
		// unchanged.
		final MenuHeaderData headerData =
				    this.createSideMenuHeader();
		if (headerData != null)
			applySideMenuHeader(headerData);

		// Header and footer are added before setAdapter, which older ListView versions require.
		menuAdapter = createSideMenuAdapter();
		drawerList.setAdapter(menuAdapter);
	}

	/**
	 * Adds information to side menu header
	 *
	 * @param header data to set
	 */
	private void applySideMenuHeader(MenuHeaderData header) {
		final MenuHeaderViews v = menuHeader;
		v.container.setBackgroundColor(
				header.getBackgroundColor());
		v.titleView.setText(header.getTitle());
		v.titleView.setTextColor(header.getTextColor());
		v.iconView.setImageDrawable(header.getIcon());

		// -1 keeps the layout's text size; any other value is applied as pixels.
		if (header.getTextSize() != -1)
			v.titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					header.getTextSize());
		Log.d("AppLib230",
				"Set side menu header contentt");
		v.container.invalidate();
	}

	/**
	 * Builds a banner AdView whose listener keeps adLoaded and the placeholder button in step with
	 * the load result, and forwards every event to adListener when one is set.
	 */
	private void addBannerAd(final RelativeLayout adContainer, String adUnitId) {

		final AdView adView = new AdView(this);
		adView.setAdUnitId(adUnitId);
		adView.setAdSize(getAdSize());
		adView.setAdListener(new AdListener() {

			@Override
			public void onAdClicked() {
				if (adListener != null) {
					adListener.onAdClicked();
				}

				super.onAdClicked();
			}

			@Override
			public void onAdClosed() {
				if (adListener != null) {
					adListener.onAdClosed();
				}

				super.onAdClosed();
			}

			@Override
			public void onAdFailedToLoad(
					final LoadAdError loadAdError) {
				// On failure the placeholder becomes visible again unless isAdBlocked says
				// otherwise.
				adLoaded = false;
				logWarning("FAILED TO LOAD ADS: " + loadAdError.getCode());

				if (adButton != null
				    && !isAdBlocked()) {
					adButton.setVisibility(View.VISIBLE);
				}
				super.onAdFailedToLoad(loadAdError);
				if (adListener != null) {
					adListener.onAdFailedToLoad(loadAdError);
				}
			}

			@Override
			public void onAdImpression() {
				if (adListener != null) {
					adListener.onAdImpression();
				}

				super.onAdImpression();
			}

			@Override
			public void onAdLoaded() {
				adLoaded = true;
				if (adButton != null) {
					adButton.setVisibility(View.GONE);
				}

				super.onAdLoaded();

				if (adListener != null) {
					adListener.onAdLoaded();
				}
			}

			@Override
			public void onAdOpened() {
				if (adListener != null) {
					adListener.onAdOpened();
				}

				super.onAdOpened();
			}
		});

		// The view is attached before loading, and any exception from loadAd is swallowed, so a
		// failed request leaves an empty banner.
		adContainer.addView(adView);

		try {
			adView.loadAd(getBannerAdRequest());
		} catch (final Exception ignore) {
			// Ignore
		}
	}

	/**
	 * Banner size; subclasses may override.
	 *
	 * @return AdSize
	 */
	protected AdSize getAdSize() {
		// Overriding this changes the size of every banner that addBannerAd creates.
		return AdSize.BANNER;
	}

	/**
	 * Sets up data and requirements for application services (ie. Google
	 * GamesService).
	 */
	private void setupAppServices() {
		// Prepare tracking
		if (this instanceof TrackedActivity) {
			// Only subclasses implementing TrackedActivity supply a tracking id.
			AppUtils.initTracking(((TrackedActivity) this)
					                      .getTrackingId());
		}

		soundEnabled = true;

		/* Init game helper */
		if (this instanceof GameHelper.GameHelperListener) {
			if (gameHelper == null) {
				getGameHelper();
			}
			// Restores the sign-in flag that onStop stored in the same APPLIB_PREFS file, before
			// attaching this activity as the listener.
			SharedPreferences settings = getSharedPreferences(
					"APPLIB_PREFS",
					MODE_PRIVATE
			);
			gameHelper.setLoggedIn(
					settings.getBoolean(GOOGLE_PLUS_LOGGED_IN, false));
			gameHelper.setListener((GameHelper.GameHelperListener) this);
		}

		// Launch flag 4 gates billing; startBilling also requires license state 0.
		if (hasFeature(4)) {
			startBilling();
		}

		// Registers for the same six actions ActionReceiver handles; each start path in
		// initActivity calls this method once.
		IntentFilter filter = new IntentFilter();
		filter.addAction(BaseActivity.FINISH_REQUEST);
		filter.addAction(BaseActivity.BUY_ADBLOCK);
		filter.addAction(BaseActivity.A4U_CLOSING);
		filter.addAction(BaseActivity.SHARE_SELECTED);
		filter.addAction(BaseActivity.RATE_US_CLICKED);
		filter.addAction("a4u_config_updated");
		actionReceiver = new BaseActivity.ActionReceiver();
		registerReceiver(actionReceiver, filter);

		// The drawer is built last, after billing has started.
		setupDrawer();
	}

	/**
	 * When a dialog is waiting and the user is not ad-free, the splash is hidden and the ad update
	 * scheduled only when that dialog is dismissed. Otherwise the content is revealed, the splash
	 * hidden, and the ad update scheduled right away.
	 */
	private void showPendingDialog() {
		if (pendingDialog != null && !isAdFree()) {
			pendingDialog
					.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							View view = findViewById(
									R.id.splash_image);
							if (view != null) {
								view
										.clearAnimation();
								view.setVisibility(View.GONE);
								scheduleAdUpdate();
							}
						}
					});
			// Nothing is shown while the activity is finishing; the splash drawable is still
			// released below.
			if (!isFinishing()) {
				pendingDialog.show();
				pendingDialog = null;
			}

			View view = findViewById(R.id.splash_image);
			if (view != null) {
				view.clearAnimation();
				((ImageView) view)
						.setImageDrawable(null);
			}
		} else {
			// Show main view
			contentContainer.setVisibility(View.VISIBLE);

			View view = findViewById(R.id.splash_image);
			if (view != null) {
				view.clearAnimation();
				view.setVisibility(View.GONE);
			}
			scheduleAdUpdate();
		}
	}

	/**
	 * Returns true only when a new update task was started; it returns false when offline or when
	 * a task is already running.
	 */
	protected boolean checkA4uUpdate() {
		if (AppUtils.isNetworkAvailable(this)) {
			if (A4uUpdateTask.isRunning()) {
				return false;
			}
			new A4uUpdateTask(getLicenseState()).execute(this);
			return true;
		}
		return false;
	}

	/**
	 * Checks and schedules ad update and if needed generate recommendations
	 */
	private void scheduleAdUpdate() {
		// Runs 500 ms later on the main handler. The ad-config update needs launch flag 64 and a
		// license state below 2, and runs only when a4uUptime is older than UpdateDelay (8,640,000
		// ms, or 144 minutes, by default).
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {

				if (hasFeature(64) &&
						getLicenseState() < 2) {
					final SharedPreferences prefs = AppUtils.getPrefs(BaseActivity.this);
					final long lastUpdate = prefs.getLong("a4uUptime", 0);
					final long updateDelay = getPrefs().getLong("UpdateDelay", 8640000L);

					if (System.currentTimeMillis() - lastUpdate > updateDelay) {

						if (isOnline()) {
							checkA4uUpdate();
							SharedPreferences.Editor prefsEditor = AppUtils.getPrefs(BaseActivity.this).edit();
							// The timestamp is written whenever the device is online, including
							// when checkA4uUpdate found a task already running.
							prefsEditor.putLong("a4uUptime", System.currentTimeMillis());
							prefsEditor.apply();
						}
					}
				}

				if (isRecomEnabled() && isOnline() && isRecomDue()) {
					startRecomService();
				}

			}
		}, 500);

	}

	/**
	 * Due when more than the timeout has passed since LAST_RECOM_GENERATION. With the default of
	 * 86,400,000 ms and a last run at T, it becomes due once the time is later than T +
	 * 86,400,000. With no stored value (0), the first check is due at once.
	 */
	private boolean isRecomDue() {
		return isRecomEnabled() && (System.currentTimeMillis() -
				        getPrefs().getLong(
						        LAST_RECOM_GENERATION, 0)
				       > getAutoRecomTimeout());
	}

	private long getAutoRecomTimeout() {
		return getPrefs()
				       .getLong("AutoRecomTimeout",
						       RECOM_UPDATE_INTERVAL);
	}

	private void startRecomService() {
		// The timestamp is written synchronously with commit before the service starts, so
		// isRecomDue reports not due from then on whatever the service does.
		getPrefs().edit()
				.putLong(LAST_RECOM_GENERATION, System.currentTimeMillis())
				.commit();

		Intent intent = new Intent(this,
				RecomUpdater.class);
		startService(intent);
	}

	@Override
	protected void onDestroy() {
		// The null check covers start paths where setupAppServices has not yet run.
		if (actionReceiver != null)
			unregisterReceiver(actionReceiver);

		if (soundEnabled) {
			AppUtils.stopSound();
		}

		super.onDestroy();
	}

	@Override
	protected void onPause() {

		// Launch flag 1 gates all banner handling: pause here, resume in onResume, and refreshAds.
		if (hasFeature(1)) {
			pauseBannerAd();
		}

		if (soundEnabled) {
			AppUtils.stopSound();
			logDebug("onStop - Sound");
		}

		super.onPause();
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();

		// One-shot flag: cleared before scheduling, so only the next resume triggers the update.
		if (showAdOnResume) {
			showAdOnResume = false;
			scheduleAdUpdate();
		}
	}

	@Override
	protected void onRestart() {
		soundEnabled = true;

		super.onRestart();
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (hasFeature(1)) {
			resumeBannerAd();
		}

		// Tracking starts here only while the window has focus; otherwise onWindowFocusChanged
		// starts it once focus arrives.
		if (hasFocus
		    && !AppUtils.isTrackingStarted(this)
		    && this instanceof TrackedActivity) {
			AppUtils.startTracking(this, ((TrackedActivity) this)
					                             .getTrackingId());
		}

		soundEnabled = true;
	}

	@Override
	protected void onStart() {
		// Despite its name, showStartupAd only resumes the billing helper when online and the
		// license state is 0.
		if (hasFeature(4)) {
			showStartupAd();
		}
		if (gameHelper != null) {
			gameHelper.connect(this);
		}
		soundEnabled = true;
		if (AppUtils.isTrackingAllowed(this, true)) {
			analytics = AnalyticsTracker.getInstance(this);
		}

		super.onStart();
		// Reloaded on every start, so FEAT changes made while the activity was stopped take
		// effect.
		features = getPrefs().getInt(FEAT, defaultFeatures);
		if (isRecomEnabled() && isOnline()) {
			new RecomScheduler(this).start();
		}

	}

	@Override
	protected void onStop() {
		if (hasFeature(4)) {
			stopBillingIfNeeded();
		}
		if (soundEnabled) {
			AppUtils.stopSound();
			logDebug("onStop - Sound");
		}

		// Saves the sign-in state that setupAppServices restores, then disconnects the helper that
		// onStart connects.
		if (gameHelper != null) {
			SharedPreferences settings = getSharedPreferences(
					"APPLIB_PREFS",
					MODE_PRIVATE);
			SharedPreferences.Editor editor = settings
					                                  .edit();
			editor.putBoolean(GOOGLE_PLUS_LOGGED_IN,
					gameHelper.isLoggedIn());
			editor.apply();

			gameHelper.disconnect();
		}

		// Sends the event only when tracking was allowed at onStart but is no longer allowed.
		if (analytics != null
		    && !AppUtils.isTrackingAllowed(this, true)) {
			analytics.sendEvent("ui_action", "AnalyticsOFF", "TurnedOFF", 0L);
		}

		super.onStop();
	}

	@Override
	public void onWindowFocusChanged(final boolean hasFocus) {
		this.hasFocus = hasFocus;
		if (this.hasFocus && !AppUtils.isTrackingStarted(this)
		    && this instanceof TrackedActivity) {
			AppUtils.startTracking(getApplicationContext(),
					((TrackedActivity) this).getTrackingId());
		}
		super.onWindowFocusChanged(hasFocus);
	}

	protected final boolean isSplashEnabled() {
		// Each check needs a launch flag and a features bit. For example, launchFlags containing
		// 256 and features = 8 turn the splash on, while features = 0 turns it off whatever the
		// flags are.
		return hasFeature(256) &&
		       (features & 8)
		       == 8;
	}

	protected final boolean isInterstitialEnabled() {
		// Unlike the other checks, this one needs no launch flag, only features bit 2 and a user
		// who is not ad-free.
		return (features & 2)
		       == 2
		    && !isAdFree();
	}

	private boolean isGameAdEnabled() {
		return hasFeature(32)
		    && isInterstitialEnabled();
	}

	private boolean isBannerEnabled() {
		return (features & 4)
		       == 4
		    && !isAdFree();
	}

	private boolean isInlineAdEnabled() {
		return
				hasFeature(512) &&
						isBannerEnabled();
	}

	protected final boolean isRecomEnabled() {
		return hasFeature(128) &&
				       (features & 1)
				       == 1;
	}

	protected final boolean isLeaderboardEnabled() {
		return hasFeature(16) &&
				       (features & 64)
				       == 64;
	}

	@Override
	public void onBackPressed() {

		// Checks run in this order: back is ignored while not interactive, then an open drawer is
		// closed, then the exit dialog is shown, then the two-press exit, then the default
		// behaviour.
		if (!interactive) {
			return;
		}

		if (drawerLayout != null
            && drawerLayout
            .isDrawerOpen(GravityCompat.START)) {
			closeDrawer();
		} else if (isGameAdEnabled()) {

			// When game ads are enabled, back always asks for confirmation, and finish runs only
			// on onExitConfirmed.
			new ExitDialog(this) {
				@Override
				public void onExitConfirmed() {
					finish();
				}
			}.show();

		} else if (shouldShowExitAd() && (System
                        .currentTimeMillis()
                        - lastBackPressTime) >= 2000) {

			// For example, a first press at t=10,000 (last 0) shows the toast; a second press at
			// 11,500 is within 2000 ms and falls through to the default; a press at 12,500 would
			// show the toast again.
			lastBackPressTime = System.currentTimeMillis();

			showToast(getString(
					R.string.press_back_again), Toast.LENGTH_SHORT);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Reapplies the app locale after the system configuration changes.
		LocaleHelper.applyConfiguration(getApplication(),
				newConfig);
	}

	@Override
	@SuppressLint("MissingSuperCall")
	protected void onCreate(final Bundle savedInstanceState) {

		// Lint's missing-super warning is suppressed because initActivity calls super.onCreate.
		// The defaults are launch flags 1, so among the tested bits only banner handling is on,
		// and game client type 1.
		initWithDefaults(savedInstanceState, 1, 1);
	}

	@Override
	public void setContentView(final int layoutResID) {
		// Subclass layouts go into contentContainer instead of replacing the base frame, and each
		// variant refreshes the ad view afterwards.
		final ViewGroup viewCont = (ViewGroup) contentContainer;
		viewCont.removeAllViewsInLayout();
		getLayoutInflater().inflate(layoutResID, viewCont, true);
		updateAdView();

	}

	@Override
	public void setContentView(final View view) {
		final ViewGroup viewCont = (ViewGroup) contentContainer;
		viewCont.removeAllViews();
		viewCont.addView(view);
		updateAdView();
	}

	@Override
	public void setContentView(final View view,
	                           final ViewGroup.LayoutParams params) {
		final ViewGroup viewCont = (ViewGroup) contentContainer;
		viewCont.removeAllViews();
		viewCont.addView(view, params);
		updateAdView();
	}

	protected void showToast(String msg, int len) {
		Toast.makeText(this, msg, len).show();
	}

	public String getAppName() {
		final ApplicationInfo appInfo = this.getApplicationInfo();
		final int stringId = appInfo.labelRes;
		// labelRes is 0 when the manifest label is a literal string, so nonLocalizedLabel is used
		// instead.
		return stringId == 0
				? appInfo.nonLocalizedLabel.toString()
				: this.getString(stringId);
	}

	protected void showAdBlockPurchase() {

		// Offline, it hands off to exitToStore; for an ad-free user it only shows an informational
		// dialog.
		if (!isOnline()) {
			exitToStore();
		} else if (AppUtils.isAdFree(getApplicationContext())) {
			AlertDialog alert = new AlertDialog.Builder(BaseActivity.this).create();
			alert.setTitle(R.string.ad_free_title);
			alert.setMessage(getResources().getString(
					R.string.ad_free_message));

			alert.show();
		} else if (getLicenseState() == 0) {
			destroyBillingHelper();
		}
	}

	protected void closeDrawer() {
		if (drawerLayout != null)
			drawerLayout.closeDrawer(GravityCompat.START);

	}

	protected DrawerLayout getDrawerLayout() {
		return drawerLayout;
	}

	/**
	 * Logs the message only when debug logging is on.
	 *
	 * @param msg Message to be logged.
	 */
	protected void logDebug(String msg) {
		if (debugLogging) {
			Log.d(APPLIB_TAG, msg);
		}
	}

	protected SharedPreferences getPrefs() {
		SharedPreferences prefs = this.prefs;
		// Filled once from the application context and reused after that.
		if (prefs == null) {
			prefs = AppUtils.getPrefs(getApplicationContext());
			this.prefs = prefs;
		}
		return prefs;
	}

	protected void updateAdView() {
		if (hasFeature(1)) {
			// Offline, it reports a synthetic load error to adListener and shows the placeholder
			// button with the store click handler, unless the user is ad-free or ads are blocked.
			if (isOnline()) {
				refreshAds();
			} else {
				if (adListener != null) {
					adListener.onAdFailedToLoad(
							new LoadAdError(2,
									"App is Offline", "com.rennenia.applib", null, null)
					);
				}

				adButton = findViewById(R.id.ad_button);
				if (adButton != null) {
					adButton.setImageResource(
							getPlaceholderResId());

					if (isAdFree()
					    || isAdBlocked()) {
						adButton
								.setVisibility(View.GONE);
					}

					adButton
							.setOnClickListener(createAdClickListener());
				}
			}
		}
	}

	protected boolean isOnline() {
		return AppUtils.isNetworkAvailable(
				getApplicationContext());
	}

	protected void showStartupAd() {
		if (isOnline() && getLicenseState() == 0) {
			resumeBillingHelper();
		}
	}

	protected void showLoadingDialog() {
		// Returns early if a dialog is already showing, so repeated requests never stack dialogs.
		if (loadingDialog != null && loadingDialog.isShowing()) {
			return;
		}

		loadingDialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		loadingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		// requestWindowFeature has to come before setContentView, or the window rejects it.
		loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		loadingDialog.setCancelable(false);
		loadingDialog.setContentView(R.layout.loading_dialog);
		loadingDialog.show();
	}

	protected void hideLoadingDialog() {
		// Dismiss errors are swallowed, and the field is always cleared so the next
		// showLoadingDialog builds a new dialog.
		if (loadingDialog != null) {
			if (loadingDialog.isShowing()) {
				try {
					loadingDialog.dismiss();
				} catch (Exception ignore) {
				}
			}
			loadingDialog = null;
		}
	}

	protected String getPrivacyLink() {
		// This getter and the ones below return fixed fallbacks while appConfig is null, that is,
		// before initActivity.
		return appConfig == null
				? "nolink"
				: appConfig.getPrivacyLink();
	}

	protected String getPublisherName() {
		return appConfig == null
				? "Sample Publisher"
				: appConfig.getPublisherName();
	}

	protected String getAppTitle() {
		return appConfig == null
				? getString(R.string.default_app_link)
				: appConfig.getAppTitle();
	}

	protected String getSupportEmail() {
		return appConfig == null
				? "help@support.example"
				: appConfig.getSupportEmail();
	}

	protected String getTermsLink() {
		return appConfig == null
				? "nolink"
				: appConfig.getTermsLink();
	}

	protected String getStoreUrl() {
		return appConfig == null
				? getString(R.string.default_app_link)
				: appConfig.getStoreUrl();
	}

	protected String getShareUrl() {
		return appConfig == null
				? "nolink"
				: appConfig.getShareUrl();
	}

	protected String getShareLink() {
		return appConfig == null
				? "nolink"
				: appConfig.getShareLink();
	}

	protected byte getLicenseState() {
		// 0 before initActivity. Billing runs only at 0, and the ad-config update only below 2.
		return appConfig == null
				? 0
				: appConfig.getLicenseState();
	}

	public BillingSkus getBillingSkus() {
		// Has no null guard, so it requires appConfig, which initActivity sets.
		return appConfig.getBillingSkus();
	}

	protected boolean isAdFree() {
		return AppUtils.isAdFree(
				getApplicationContext());
	}

	/**
	 * Supposed to be overridden by subclasses that present if banner ads
	 * should be blocked.
	 *
	 * @return false default.
	 */
	protected boolean isAdBlocked() {
		return false;
	}

	protected void refreshAds() {

		// Returns early without launch flag 1, so the placeholder and banner are left untouched.
		if (!hasFeature(1)) {
			return;
		}

		RelativeLayout adContainer =
				    findViewById(R.id.ad_container);

		adButton = findViewById(R.id.ad_button);
		if (adButton != null) {
			adButton
					.setImageResource(getPlaceholderResId());
		}

		// Ad-free users and suppressed ads get an empty container and a hidden placeholder.
		if (isAdFree() || adsSuppressed) {
			if (adContainer != null) {
				if (adContainer.getChildCount() > 0) {
					adContainer.removeAllViews();
				}
			}
			if (adButton != null) {
				adButton.setVisibility(View.GONE);
			}
		} else {
			final A4uAdConfig config = getA4uConfig();
			if (adContainer != null) {
				// The previous banner goes first. Only "AM" configs produce a banner; other types
				// leave the container empty.
				adContainer.removeAllViews();
				if (config.adType.equals("AM")) {
					addBannerAd(adContainer, config.adUnitId);
				}
			}

			if (adButton != null) {
				adButton
						.setOnClickListener(createAdClickListener());
			}
		}

		// isAdBlocked runs last, so it hides the button even after the branches above have set it
		// up.
		if (isAdBlocked()) {
			if (adButton != null) {
				adButton.setVisibility(View.GONE);
			}
		}
	}

	protected A4uAdConfig getA4uConfig() {
		// Without appConfig, a fixed config of type "AM" is returned, so the banner path still
		// runs.
		return appConfig == null
				? new A4uAdConfig("AM",
				"BN", "0",
				adTimeout)
				: appConfig.getA4uConfig();
	}

	/**
	 * Initializes billing when the license state is 0.
	 */
	protected void startBilling() {

		// Billing starts only in license state 0; the pause, resume and destroy helpers below do
		// nothing while billingHelper is null.
		if (getLicenseState() == 0) {
			initBilling();
		}
	}

	private void pauseBillingHelper() {
		if (billingHelper != null)
			billingHelper.pause();
	}

	private void resumeBillingHelper() {
		if (billingHelper != null) {
			billingHelper.resume();
		}
	}

	private void destroyBillingHelper() {
		if (billingHelper != null) {
			billingHelper.disconnect();
			billingHelper.release(this);
		}
	}

	protected void setGameClientType(int gameClientType) {
		this.gameClientType = gameClientType;
	}

	/**
	 * Builds the billing helper with a listener whose callbacks all run their UI work through
	 * runOnUiThread.
	 */
	private void initBilling() {

		BillingHelper.Builder builder =
				    new BillingHelper.Builder(this,
						    getBillingSkus());
		builder.setListener(new BillingHelper.Listener() {
			@Override
			public void onSetupFinished(final boolean success) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Closes the progress dialog that onPurchaseStarted created, if there is
						// one; on failure the user is told billing is unavailable.
						if (progressDialog != null)
							progressDialog
									.dismiss();

						if (!success) {
							new AlertDialog.Builder(
									BaseActivity.this)
									.setMessage(
											R.string.billing_unavailable)
									.setPositiveButton(
											"OK",
											null)
									.create()
									.show();
						}
					}
				});

			}

			@Override
			public void onPurchaseResult(
					final String sku,
					final boolean success) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Compares the SKU against the full, paid and promo SKUs. Each match
						// stores the result and refreshes ads; for the paid and promo SKUs the
						// hook and, under launch flag 2048, the analytics event follow only on
						// success.
						if (sku.equals(getBillingSkus()
								               .getFullSku())) {
							AppUtils.setFullVersionPurchased(getApplicationContext(), success);
							refreshAds();
							if (success) {
								// A successful full purchase highlights menu item 1100 through
								// showSideMenuAd.
								showSideMenuAd();
							}

						} else if (sku.equals(getBillingSkus()
								                      .getPaidSku())) {
							AppUtils.setPaidPurchased(
									getApplicationContext(),
									success);
							refreshAds();

							if (!success) {
								return;
							}
							onPaidPurchased();

							if (!hasFeature(2048)) {
								return;
							}
							AnalyticsTracker.getInstance(
									BaseActivity.this)
									.sendEvent(
											"Premium",
											"PAID",
											"purchased",
											1L);

						} else if (sku.equals(
								getBillingSkus()
										.getPromoSku())) {
							AppUtils.setPromoPurchased(
									getApplicationContext(),
									success);
							refreshAds();

							if (!success) {
								return;
							}
							onPromoPurchased();
							if (!hasFeature(2048)) {
								return;
							}
							AnalyticsTracker.getInstance(
									BaseActivity.this)
									.sendEvent(
											"Premium",
											"PAID_PROMO",
											"purchased",
											1L);
						}
					}
				});
			}

			@Override
			public void onPurchaseStarted() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {

						progressDialog =
								    new ProgressDialog(
										    BaseActivity.this);
						progressDialog
								.setMessage(
										getString(
												R.string.please_wait));
						progressDialog.setIndeterminate(
								false);
						progressDialog.setCancelable(false);

						progressDialog.show();
						// Offline, the progress dialog is cancelled and the user is sent to the
						// store instead.
						if (isOnline()) {
							billingHelper.resume();
						} else {
							progressDialog.cancel();
							exitToStore();
						}

					}
				});
			}

			@Override
			public void onPurchaseFinished(
					final Purchase purchase) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						String purchasedSku = purchase
								                      .getSku();
						// The SKU is matched against the three configured SKUs; a SKU that matches
						// none of them calls no hook.
						if (purchasedSku.equals(
								getBillingSkus()
										.getFullSku())) {
							onPremiumChecked(purchase);
						} else if (purchasedSku.equals(

								getBillingSkus()
										.getPaidSku())) {
							onPurchaseCancelled(purchase);
						} else if (purchasedSku.equals(
								getBillingSkus()
										.getPromoSku())) {
							onPurchaseDone(purchase);
						}
					}
				});
			}
		});
		billingHelper = builder.build();
	}

	private void pauseBannerAd() {
		try {
			RelativeLayout adContainer =
					    findViewById(R.id.ad_container);
			// Only the first child is handled, which is where refreshAds places the single AdView.
			// Any exception, such as a missing container, is caught.
			if (adContainer.getChildCount() > 0
			    && adContainer.getChildAt(0) instanceof AdView) {
				((AdView) adContainer.getChildAt(0)).pause();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected void resumeBannerAd() {
		try {
			RelativeLayout adContainer =
					    findViewById(R.id.ad_container);
			if (adContainer.getChildCount() > 0
			    && adContainer.getChildAt(0) instanceof AdView) {
				((AdView) adContainer.getChildAt(0)).resume();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Loads the splash interstitial dialog; shows it at once when
	 * {@code isOnResume} is set.
	 */
	private void loadInterstitialDialog(final boolean isOnResume) {

		// Offline or ad-free, nothing is requested, and the pending dialog is cleared so
		// showPendingDialog reveals the content.
		if (!isOnline() || isAdFree()) {
			pendingDialog = null;
		} else {
			new InterstitialDialogTask(this, isOnResume) {

				@Override
				public void onDialogLoaded(
						final InterstitialDialog dialog,
						boolean isOnResume) {
					// Stored for showPendingDialog; with isOnResume false the 3000 ms splash
					// runnable decides when to show it.
					pendingDialog = dialog;
					if (isOnResume) {
						showPendingDialog();
					}
				}
			}.execute();
		}
	}

	/**
	 * Request used for banner ads; can be overridden.
	 *
	 * @return newly created AdRequest
	 */
	protected AdRequest getBannerAdRequest() {
		return createAdRequest();
	}

	/**
	 * Request used for interstitial ads; can be overridden.
	 *
	 * @return interstitialAd AdRequest
	 */
	protected AdRequest getInterstitialAdRequest() {
		return createAdRequest();
	}

	/**
	 * Loads an interstitial ad and shows it 100 ms after it is loaded.
	 *
	 * @param adUnitId
	 * @param listener
	 */
	private void loadInterstitialAd(String adUnitId, AdListener listener) {
		// Shows the ad 100 ms after it loads, unless the request timed out first.
		loadInterstitialAdWithDelay(adUnitId, listener, 100);
	}

	private void loadInterstitialAdWithDelay(String adUnitId, AdListener listener, final long delay) {

		AdRequest adRequest = getInterstitialAdRequest();

		interstitialListener = wrapAdListener(listener, delay);
		InterstitialAd.load(this, adUnitId, adRequest,
				new InterstitialAdLoadCallback() {
					@Override
					public void onAdFailedToLoad(
							final LoadAdError loadAdError) {
						super.onAdFailedToLoad(loadAdError);
						// Load failures go through the wrapper, which drops them once adTimeout
						// has passed.
						interstitialListener.onAdFailedToLoad(loadAdError);
					}

					@Override
					public void onAdLoaded(final InterstitialAd ad) {
						super.onAdLoaded(ad);
						interstitialAd = ad;
						// The full-screen callback is attached before the wrapper's onAdLoaded
						// schedules show, so every show event reaches the wrapper.
						ad.setFullScreenContentCallback(new FullScreenContentCallback() {
							@Override
							public void onAdClicked() {
								super.onAdClicked();
								interstitialListener.onAdClicked();
							}

							@Override
							public void onAdDismissedFullScreenContent() {
								super
										.onAdDismissedFullScreenContent();
								interstitialListener.onAdClosed();
							}

							@Override
							public void onAdFailedToShowFullScreenContent(
									final AdError adError) {
								super
										.onAdFailedToShowFullScreenContent(
												adError);
								// A failure to show is converted into a LoadAdError, so callers
								// handle load and show failures the same way.
								interstitialListener.onAdFailedToLoad(
										new LoadAdError(adError.getCode(),
												adError.getMessage(),
												adError.getDomain(),
												adError.getCause(),
												null
										)
								);
							}

							@Override
							public void onAdImpression() {
								super.onAdImpression();
								interstitialListener.onAdImpression();
							}

							@Override
							public void onAdShowedFullScreenContent() {
								super
										.onAdShowedFullScreenContent();
								interstitialListener.onAdOpened();
							}
						});
						interstitialListener.onAdLoaded();
					}
				}
		);
	}

	/**
	 * Wraps inner with the timeout rules. For adTimeout 10000 and a request at t=0: a load at 4000
	 * is shown at 4000 + delay and forwarded. A load at 12000 raises a timeout failure, but that
	 * failure passes the same elapsed check and so forwards nothing, because the timer posted by
	 * requestAd has already reported it.
	 */
	protected AdListener wrapAdListener(AdListener inner, final long delayMillis) {
		return new AdListener() {
			@Override
			public void onAdClicked() {
				super.onAdClicked();
				if (inner != null) {
					inner.onAdClicked();
				}
			}

			@Override
			public void onAdClosed() {

				logWarning("Interstitial Closed");
				if (inner != null) {
					inner.onAdClosed();
				}
				// The loading dialog is hidden after the inner listener has been told about the
				// close.
				hideLoadingDialog();
			}

			@Override
			public void onAdFailedToLoad(final LoadAdError loadAdError) {
				// Failures after the timeout are dropped, because the requestAd timer has already
				// hidden the dialog and reported the timeout.
				if (System.currentTimeMillis()
				    - adRequestTime < adTimeout) {
					adFinished = true;
					logWarning("Interstitial Failed To Load ErrocCode:" +
							           loadAdError.getCode());

					if (inner != null) {
						inner.onAdFailedToLoad(loadAdError);
					}

					hideLoadingDialog();
				}
			}

			@Override
			public void onAdImpression() {
				super.onAdImpression();

				if (inner != null) {
					inner.onAdImpression();
				}
			}

			@Override
			public void onAdLoaded() {
				// Set before the elapsed check, so a load that arrives in time stops the requestAd
				// timer from reporting a timeout.
				adFinished = true;
				if (System.currentTimeMillis()
				    - adRequestTime < adTimeout) {
					new Handler().postDelayed(
							new Runnable() {

								@Override
								public void run() {
									// The ad is shown on a fresh Handler after the delay, and only
									// if the load callback stored one.
									if (interstitialAd != null) {
										interstitialAd.
												show(
														BaseActivity.this);
									}
								}
							}, delayMillis);

					if (inner != null) {
						inner.onAdLoaded();
					}
				} else {
					Log.w("Ads Failed", "timeout: " + adTimeout);
					onAdFailedToLoad(new LoadAdError(7864,
							"Timeout on loading ads", "com.rennenia.applib", null, null));
				}
			}

			@Override
			public void onAdOpened() {
				super.onAdOpened();

				if (inner != null) {
					inner.onAdOpened();
				}
			}
		};
	}

	protected boolean requestAdWithDefaultTimeout(boolean showLoading) {
		// Passes a null listener, so the timer only hides the loading dialog, and reuses the
		// current adTimeout.
		return requestAd(showLoading, null, adTimeout);
	}

	/**
	 * Loads new full screen Ad and shows a loading dialog while it is loading.
	 *
	 * @return if ad request was started same as {@code isOnline() &&
	 * !AppUtils.isAdFree(getApplicationContext())}
	 */
	protected boolean requestAd(boolean showLoading,
			final AdListener inner,
			final long timeout) {

		// Nothing is requested for ad-free users or offline, and the method returns false.
		if (AppUtils.isAdFree(getApplicationContext())
		    || !isOnline()) {
			return false;
		}

		// Replaces the shared timeout, which also affects the fallback configs built after this
		// call.
		adTimeout = timeout;
		// The timer is posted first. When it fires it always hides the loading dialog, and it
		// reports a timeout to inner only if adFinished is still false.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				hideLoadingDialog();
				if (inner != null) {
					if (!adFinished) {
						inner.onAdFailedToLoad(
								new LoadAdError(7864,
										"Timeout on loading ads",
										"com.rennenia.applib", null, null));
					}
				}
			}
		}, timeout);

		if (showLoading) {
			showLoadingDialog();
		}

		// The start time and adFinished are reset before the load runs, because the load is only
		// posted to the handler.
		adRequestTime = System.currentTimeMillis();
		adFinished = false;

		new Handler().post(new Runnable() {
			@Override
			public void run() {

				A4uAdConfig config = getA4uConfigAd();
				// Only type "AM" starts a load; with any other type nothing loads, and only the
				// timer ends the wait.
				if (config
						    .adType
						    .equals("AM")) {
					loadInterstitialAd(config.adUnitId, inner);
				}
			}
		});

		return true;
	}

	protected A4uAdConfig getA4uConfigAd() {
		// Without appConfig, a fixed interstitial config of type "AM" is built with the current
		// adTimeout.
		return appConfig == null
				? new A4uAdConfig("AM",
				"IN", "0", adTimeout)
				: appConfig.getA4uConfigAd();
	}

	//********************* FEATURE FLAGS *********************************************************

	protected boolean hasFeature(int feat) {
		// True only when every bit of feat is set in launchFlags. For example, with launchFlags 5
		// (1|4), hasFeature(4) is true and hasFeature(1024) is false; hasFeature(0) is always
		// true.
		return (this.launchFlags & feat) == feat;
	}
}
