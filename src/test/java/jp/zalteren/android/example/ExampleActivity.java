/*
 * Example host activity: it pins ZalterenOptoutButton to the top-right corner of a FrameLayout and
 * points AdRequest at port 8765 of this machine. It creates an interstitial for "demo-publisher"
 * with a listener that prints each event, and calls show() while being created.
 */
package jp.zalteren.android.example;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.FrameLayout;

import jp.zalteren.android.AdRequest;
import jp.zalteren.android.AdRequestListener;
import jp.zalteren.android.AdRequestNotifier;
import jp.zalteren.android.ZalterenInterstitialAd;
import jp.zalteren.android.ZalterenOptoutButton;

/**
 * Example app: shows an interstitial ad and places the opt-out info button in its top-right corner.
 */
public class ExampleActivity extends Activity {

	private ZalterenInterstitialAd interstitial;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FrameLayout layout = new FrameLayout(this);
		// Gravity TOP|RIGHT on the layout params is what places the button in the corner.
		layout.addView(new ZalterenOptoutButton(this), new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
		setContentView(layout);

		// The stand-in ad server of stubs/, which ExampleRun starts on this machine.
		AdRequest.setServerUrl("http://127.0.0.1:8765/");
		// Comes after setServerUrl, since AdRequest reads the address only when a request is
		// built; the port there must match ExampleRun.main.
		interstitial = new ZalterenInterstitialAd(this, "demo-publisher");
		interstitial.addRequestListener(new AdRequestListener() {
			public void onReceiveAd(AdRequestNotifier notifier) {
				System.out.println("app heard: onReceiveAd");
			}
			public void onFailedToReceiveAd(AdRequestNotifier notifier) {
				System.out.println("app heard: onFailedToReceiveAd");
			}
			public void onTouchAd(AdRequestNotifier notifier) {
				System.out.println("app heard: onTouchAd");
			}
			public void onPresentScreen(AdRequestNotifier notifier) {
				System.out.println("app heard: onPresentScreen");
			}
			public void onDismissScreen(AdRequestNotifier notifier) {
				System.out.println("app heard: onDismissScreen");
			}
		});
		// Returns before any answer; the result reaches the app only through the listener above.
		interstitial.show();
	}
}
