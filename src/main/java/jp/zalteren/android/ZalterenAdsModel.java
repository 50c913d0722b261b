/*
 * Holds the last answer's ads; AdRequest replaces the whole array on the main thread.
 */
package jp.zalteren.android;

/**
 * The ads of the last answer from the ad server.
 */
public class ZalterenAdsModel {

	private ZalterenAd[] ads = new ZalterenAd[0];

	public ZalterenAd[] getAds() {
		return ads;
	}

	void setAds(ZalterenAd[] ads) {
		this.ads = ads;
	}
}
