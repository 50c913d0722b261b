/*
 * Only fixes the path; building, sending and parsing all happen in AdRequest.
 */
package jp.zalteren.android;

/**
 * The request for interstitial ads, sent to the ad server's path "interstitial".
 */
class InterstitialAdRequest extends AdRequest {

	InterstitialAdRequest(ZalterenAdsModel adsModel) {
		super(adsModel, "interstitial");
	}
}
