/*
 * AdRequest calls onReceiveAd or onFailedToReceiveAd once per answer, on the main thread, through
 * InterstitialAdListeners; it calls onReceiveAd when the answer held at least one ad.
 */
package jp.zalteren.android;

/**
 * The app's listener for ad events. The screen events are optional.
 */
public interface AdRequestListener {

	public void onReceiveAd(AdRequestNotifier notifier);

	public void onFailedToReceiveAd(AdRequestNotifier notifier);

	public void onTouchAd(AdRequestNotifier notifier);

	/**
	 * The interstitial ad has come on screen.
	 */
	default public void onPresentScreen(AdRequestNotifier notifier) {
	}

	/**
	 * The interstitial ad has left the screen.
	 */
	default public void onDismissScreen(AdRequestNotifier notifier) {
	}
}
