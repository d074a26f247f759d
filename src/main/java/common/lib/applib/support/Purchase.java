/*
 * Holds one finished purchase, known only by its product id.
 */
package common.lib.applib.support;

/**
 * A finished in-app purchase.
 */
public class Purchase {

	private final String sku;

	public Purchase(String sku) {
		this.sku = sku;
	}

	public String getSku() {
		return sku;
	}
}
