/*
 * Lets the example run from a plain main. It starts the server on port 8765 and runs this class
 * through JUnitCore, so that Robolectric's runner builds the Android environment. Then it plays
 * the host: it waits for ExampleActivity to start the interstitial, builds that activity from the
 * intent, reports the page as finished and closes it, printing each step.
 */
package jp.zalteren.android.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import adserver.AdServer;
import jp.zalteren.android.ShadowAdWebView;
import jp.zalteren.android.ZalterenInterstitialAdActivity;

/**
 * Runs ExampleActivity with Robolectric doing the Android host's part, against the stand-in ad
 * server: mvn -q test-compile exec:exec. It asserts nothing; it prints what happens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAdWebView.class)
public class ExampleRun {

	public static void main(String[] args) throws Exception {
		AdServer server = AdServer.start(8765, "stubs/ads.tsv");
		Result result = new JUnitCore().run(ExampleRun.class);
		for (Failure failure : result.getFailures()) {
			System.out.println(failure.getTrace());
		}
		server.stop();
		// The exit status is 0 only when the run passed.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws Exception {
		ActivityController<ExampleActivity> app = Robolectric.buildActivity(ExampleActivity.class).setup();
		Intent intent = null;
		// About five seconds at most, idling the main looper each round so the posted answer and
		// the start of the interstitial can happen.
		for (int i = 0; i < 500 && intent == null; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
			intent = shadowOf(app.get()).getNextStartedActivity();
		}
		if (intent == null) {
			System.out.println("host: no interstitial was asked for");
			// No ad is not a failure here; the run just says so and ends.
			return;
		}
		System.out.println("host: starting " + intent.getComponent().getClassName());
		ActivityController<ZalterenInterstitialAdActivity> ad = Robolectric.buildActivity(
				ZalterenInterstitialAdActivity.class, intent).setup();
		WebView webView = ShadowAdWebView.lastLoaded;
		String url = shadowOf(webView).getLastLoadedUrl();
		System.out.println("interstitial: web view loads " + url);
		System.out.println("host: the page has finished");
		// Robolectric's web view fetches nothing, so the host itself tells the client the page has
		// finished.
		shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
		shadowOf(Looper.getMainLooper()).idle();
		View closeBox = ((ViewGroup) webView.getParent()).getChildAt(1);
		System.out.println("interstitial: close box placed at (" + closeBox.getLeft() + ", " + closeBox.getTop()
				+ ")-(" + closeBox.getRight() + ", " + closeBox.getBottom() + ") on a screen of "
				+ ((View) webView.getParent()).getWidth() + "x" + ((View) webView.getParent()).getHeight());
		// Gives background requests, such as the impression count, time to reach the server before
		// the interstitial closes.
		Thread.sleep(500);
		ad.pause().stop().destroy();
		System.out.println("host: the interstitial is closed");
	}
}
