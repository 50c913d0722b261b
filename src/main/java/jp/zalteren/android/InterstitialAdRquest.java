package jp.zalteren.android;

/**
 * The request for interstitial ads, sent to the ad server's path "interstitial".
 */
class InterstitialAdRquest extends AdRequest {

	InterstitialAdRquest(ZalterenAdsModel adsModel) {
		super(adsModel, "interstitial");
	}
}
