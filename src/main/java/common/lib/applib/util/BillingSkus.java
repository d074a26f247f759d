/*
 * Holds the three in-app product ids (full, paid and promo), which AppConfig fills from string
 * resources.
 */
package common.lib.applib.util;

/**
 * Product ids of the app's in-app purchases.
 */
public class BillingSkus {

	private final String fullSku;
	private final String paidSku;
	private final String promoSku;

	public BillingSkus(String fullSku, String paidSku, String promoSku) {
		this.fullSku = fullSku;
		this.paidSku = paidSku;
		this.promoSku = promoSku;
	}

	public String getFullSku() {
		return fullSku;
	}

	public String getPaidSku() {
		return paidSku;
	}

	public String getPromoSku() {
		return promoSku;
	}
}
