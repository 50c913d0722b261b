/*
 * Static hand-off point between the code that starts the interstitial screen and the activity that
 * shows it. The ad is held through a WeakReference, so getZalterenAd returns null before any set
 * and once the ad has been collected. The listener is held strongly until it is replaced.
 */
package jp.zalteren.android;

import java.lang.ref.WeakReference;

/**
 * ZalterenInterstitialAdの内部実装用
 * 以下のデータをInterstitialAdActivityに渡す
 * ・ZalterenInterstitialAdのZalterenAd
 * ・ZalterenInterstitialAdのZalterenInterstitialAdActivity.ZalterenInterstitialAdActivityListener
 */
public class ZalterenInterstitialAdRef {
	
	private static WeakReference<ZalterenAd> zalterenAdRef = null;
	private static ZalterenInterstitialAdActivity.ZalterenInterstitialAdActivityListener adCallback = null;
	
	static public ZalterenAd getZalterenAd () {
		if (zalterenAdRef != null) {
			return zalterenAdRef.get();
		}
		return null;
	}
	static public void setZalterenAd (ZalterenAd ref) {
		zalterenAdRef = new WeakReference<ZalterenAd>(ref);
	}
	static public ZalterenInterstitialAdActivity.ZalterenInterstitialAdActivityListener getAdCallback () {
		return adCallback;
	}
	static public void setAdCallback (ZalterenInterstitialAdActivity.ZalterenInterstitialAdActivityListener ref) {
		adCallback = ref;
	}
}
