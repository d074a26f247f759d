/*
 * Lazily created singleton holding the library's strings, read from resources once on the first
 * getInstance and kept for the whole process. Each call to an ad getter builds a new A4uAdConfig
 * from the stored unit id and a shared ten-second timeout.
 */
package common.lib.applib.util;

import android.content.Context;
import android.content.res.Resources;

import com.rennenia.applib.a4u.A4uAdConfig;

import common.lib.applib.R;

/**
 * The library's configuration, read once from the app's resources.
 */
public final class AppConfig {

	/**
	 * Time allowed for an ad to load.
	 */
	private static final long AD_TIMEOUT = 10 * 1000;

	/**
	 * Never replaced once set, so later resource changes such as a new locale are not picked up.
	 */
	private static AppConfig instance;

	private final String appTitle;
	private final String publisherName;
	private final String supportEmail;
	private final String privacyLink;
	private final String termsLink;
	private final String storeUrl;
	private final String shareLink;
	private final String shareUrl;
	private final String bannerAdUnitId;
	private final String interstitialAdUnitId;
	private final BillingSkus billingSkus;

	private AppConfig(Context context) {
		Resources res = context.getResources();
		appTitle = res.getString(R.string.applib_app_title);
		publisherName = res.getString(R.string.applib_publisher_name);
		supportEmail = res.getString(R.string.applib_support_email);
		privacyLink = res.getString(R.string.applib_privacy_link);
		termsLink = res.getString(R.string.applib_terms_link);
		storeUrl = res.getString(R.string.applib_store_url);
		shareLink = res.getString(R.string.applib_share_link);
		shareUrl = res.getString(R.string.applib_share_url);
		bannerAdUnitId = res.getString(R.string.applib_ad_unit_banner);
		interstitialAdUnitId = res.getString(R.string.applib_ad_unit_interstitial);
		// The three product ids are grouped once here, and every call returns this same object.
		billingSkus = new BillingSkus(res.getString(R.string.applib_sku_full),
				res.getString(R.string.applib_sku_paid),
				res.getString(R.string.applib_sku_promo));
	}

	/**
	 * Synchronized so two threads calling first cannot create two instances.
	 */
	public static synchronized AppConfig getInstance(Context context) {
		if (instance == null) {
			// Keeps the application context rather than the caller's, so no activity is held by
			// this process-wide instance.
			instance = new AppConfig(context.getApplicationContext());
		}
		return instance;
	}

	/**
	 * Banner ad configuration.
	 */
	public A4uAdConfig getA4uConfig() {
		return new A4uAdConfig("AM", "BN", bannerAdUnitId, AD_TIMEOUT);
	}

	/**
	 * Interstitial ad configuration.
	 */
	public A4uAdConfig getA4uConfigAd() {
		return new A4uAdConfig("AM", "IN", interstitialAdUnitId, AD_TIMEOUT);
	}

	public String getAppTitle() {
		return appTitle;
	}

	public BillingSkus getBillingSkus() {
		return billingSkus;
	}

	/**
	 * The app is always in license state 0.
	 */
	public byte getLicenseState() {
		// A constant, not derived from the purchase flags AppUtils stores.
		return 0;
	}

	public int getPlaceholderResId() {
		return R.drawable.ad_placeholder;
	}

	public String getPrivacyLink() {
		return privacyLink;
	}

	public String getPublisherName() {
		return publisherName;
	}

	public String getShareLink() {
		return shareLink;
	}

	public String getShareUrl() {
		return shareUrl;
	}

	public String getStoreUrl() {
		return storeUrl;
	}

	public String getSupportEmail() {
		return supportEmail;
	}

	public String getTermsLink() {
		return termsLink;
	}
}
