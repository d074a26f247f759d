package com.rennenia.applib.a4u;

/**
 * Configuration of one ad: network type ("AM"), placement ("BN" banner, "IN" interstitial),
 * ad unit id and load timeout in milliseconds.
 */
public class A4uAdConfig {

	public final String adType;

	public final String placement;

	public final String adUnitId;

	public final long timeout;

	public A4uAdConfig(String adType, String placement, String adUnitId, long timeout) {
		this.adType = adType;
		this.placement = placement;
		this.adUnitId = adUnitId;
		this.timeout = timeout;
	}
}
