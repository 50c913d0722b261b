/*
 * Runs the interstitial flow under Robolectric against AdServer on a free local port. Every test
 * points AdRequest at that server, calls ZalterenInterstitialAd.show(), and pumps the main looper
 * until the shared listener records an event. The first tests check the recorded events, the
 * server's request log and whether an activity was started. The later ones build
 * ZalterenInterstitialAdActivity from the started intent and drive its web view by hand, since the
 * Robolectric web view loads nothing.
 */
package jp.zalteren.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.function.BooleanSupplier;

import adserver.AdServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAdWebView.class)
public class ZalterenInterstitialAdTest {

	private AdServer server;
	private Application application;
	/**
	 * Events in the order the listener heard them; tests compare it to whole lists, so order and
	 * count both matter.
	 */
	private final List<String> heard = new ArrayList<String>();
	private final AdRequestListener listener = new AdRequestListener() {
		public void onReceiveAd(AdRequestNotifier notifier) { heard.add("receive"); }
		public void onFailedToReceiveAd(AdRequestNotifier notifier) { heard.add("fail"); }
		public void onTouchAd(AdRequestNotifier notifier) { heard.add("touch"); }
		public void onPresentScreen(AdRequestNotifier notifier) { heard.add("present"); }
		public void onDismissScreen(AdRequestNotifier notifier) { heard.add("dismiss"); }
	};

	@Before
	public void startServer() throws Exception {
		server = AdServer.start(0, "stubs/ads.tsv");
		AdRequest.setServerUrl(server.url());
		application = RuntimeEnvironment.getApplication();
		// With this on, Robolectric throws ActivityNotFoundException for an intent that no
		// declared activity handles; the tap tests depend on that.
		shadowOf(application).checkActivities(true);
	}

	@After
	public void stopServer() {
		server.stop();
		// The timeout is static, so the value timeoutClosesTheAd sets would otherwise carry into
		// later tests.
		ZalterenInterstitialAd.setTimeout(10);
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// At most 500 rounds of 10 ms, about five seconds; each round idles the main looper so
		// runnables posted from background threads run. It returns quietly on timeout and leaves
		// the failure to the next assertion.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private ZalterenInterstitialAd show(ZalterenInterstitialAd ad) throws InterruptedException {
		ad.addRequestListener(listener);
		// Waiting for growth past this size, not for a non-empty list, lets one test call show
		// several times.
		int before = heard.size();
		ad.show();
		waitFor(() -> heard.size() > before);
		return ad;
	}

	@Test
	public void showReceivesAdWithTargetingAndStartsInterstitialActivity() throws Exception {
		ZalterenInterstitialAd ad = new ZalterenInterstitialAd(application, "demo-publisher");
		ZalterenTargetingParameters targeting = new ZalterenTargetingParameters();
		targeting.put("gender", "f");
		ad.setTargetingParams(targeting);
		show(ad);

		assertEquals(List.of("receive"), heard);
		// The query as the server logged it: zid first, then the targeting pair.
		assertEquals("/interstitial?zid=demo-publisher&gender=f", server.requests().get(0));
		Intent started = shadowOf(application).getNextStartedActivity();
		assertEquals(ZalterenInterstitialAdActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(server.url() + "ad/0", ZalterenInterstitialAdRef.getZalterenAd().get("src"));
		assertEquals(300, ZalterenInterstitialAdRef.getZalterenAd().interstitialAdSize().width());
	}

	@Test
	public void noAdHttpErrorOrServerDownFailsWithoutActivity() throws Exception {
		show(new ZalterenInterstitialAd(application, "unknown-publisher"));
		// The second request goes to a path the server answers with 404, the third to a stopped
		// server, so each cause of failure gives one fail.
		AdRequest.setServerUrl(server.url() + "missing/");
		show(new ZalterenInterstitialAd(application, "demo-publisher"));
		server.stop();
		AdRequest.setServerUrl(server.url());
		show(new ZalterenInterstitialAd(application, "demo-publisher"));
		assertEquals(List.of("fail", "fail", "fail"), heard);
		assertNull(shadowOf(application).getNextStartedActivity());
	}

	@Test
	public void removedListenerHearsNothingAndCancelDropsTheAd() throws Exception {
		ZalterenInterstitialAd ad = new ZalterenInterstitialAd(application, "demo-publisher");
		List<String> removedHeard = new ArrayList<String>();
		AdRequestListener removed = new AdRequestListener() {
			public void onReceiveAd(AdRequestNotifier notifier) { removedHeard.add("receive"); }
			public void onFailedToReceiveAd(AdRequestNotifier notifier) { removedHeard.add("fail"); }
			public void onTouchAd(AdRequestNotifier notifier) { removedHeard.add("touch"); }
		};
		ad.addRequestListener(listener);
		ad.addRequestListener(removed);
		ad.removeRequestListener(removed);
		ad.show();
		// Canceled before the answer arrives: the listener still hears receive, yet no activity
		// may start.
		ad.cancel();
		waitFor(() -> !heard.isEmpty());
		assertEquals(List.of("receive"), heard);
		assertTrue(removedHeard.isEmpty());
		assertNull(shadowOf(application).getNextStartedActivity());
	}

	@Test
	public void contextCollectedWhileLoadingDropsTheAd() throws Exception {
		ZalterenInterstitialAd ad = new ZalterenInterstitialAd(application, "demo-publisher");
		ad.addRequestListener(listener);
		ad.show();
		Field contextRef = ZalterenInterstitialAd.class.getDeclaredField("contextRef");
		contextRef.setAccessible(true);
		((WeakReference<?>) contextRef.get(ad)).clear();
		waitFor(() -> !heard.isEmpty());
		assertEquals(List.of("receive"), heard);
		assertNull(shadowOf(application).getNextStartedActivity());
	}

	// The interstitial, from show() through its activity.

	private ActivityController<ZalterenInterstitialAdActivity> controller;
	private ZalterenInterstitialAdActivity activity;
	private WebView webView;

	private ZalterenInterstitialAd showInterstitial() throws Exception {
		ZalterenInterstitialAd ad = show(new ZalterenInterstitialAd(application, "demo-publisher"));
		// Built from the exact intent that show() started, as the system would do.
		controller = Robolectric.buildActivity(ZalterenInterstitialAdActivity.class,
				shadowOf(application).getNextStartedActivity()).setup();
		activity = controller.get();
		// The activity's content holds no view until the page finishes, so the shadow's record is
		// the only way to reach the web view here.
		webView = ShadowAdWebView.lastLoaded;
		return ad;
	}

	private WebViewClient client() {
		return shadowOf(webView).getWebViewClient();
	}

	private long impressions() {
		// Counts the server's hits on ad 0's impression URL.
		return server.requests().stream().filter(r -> r.equals("/imp/0")).count();
	}

	@Test
	public void activityShowsAdOncePageHasLoadedAndCountsOneImpression() throws Exception {
		showInterstitial();
		assertEquals(server.url() + "ad/0", shadowOf(webView).getLastLoadedUrl());
		ViewGroup content = activity.findViewById(android.R.id.content);
		assertEquals(0, content.getChildCount());

		client().onPageFinished(webView, server.url() + "ad/0");
		// Finishing twice must still yield exactly one impression request.
		client().onPageFinished(webView, server.url() + "ad/0");
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(content.getChildAt(0) instanceof ZalterenInterstitialAdView);
		ViewGroup layout = (ViewGroup) webView.getParent();
		ImageView closeBox = (ImageView) layout.getChildAt(1);
		// A 300x250 ad and its 40 px close box fit 320x470 px at scale 320/340: the ad's top-right
		// corner, where the close box is centred, stands at (301, 117).
		assertEquals(new Rect(281, 97, 321, 137), new Rect(closeBox.getLeft(), closeBox.getTop(),
				closeBox.getRight(), closeBox.getBottom()));
		assertEquals(40, closeBox.getDrawable().getIntrinsicWidth());
		waitFor(() -> impressions() > 0);
		// Gives any second impression request time to arrive before the count of one is checked.
		Thread.sleep(100);
		assertEquals(1, impressions());

		// Destroying the activity must report dismiss after present and shut down its private
		// timer, which the test reaches by reflection.
		controller.pause().stop().destroy();
		assertEquals(List.of("receive", "present", "dismiss"), heard);
		Field timer = ZalterenInterstitialAdActivity.class.getDeclaredField("timer");
		timer.setAccessible(true);
		assertTrue(((ExecutorService) timer.get(activity)).isShutdown());
	}

	@Test
	public void tapOpensLinkTellsTouchAndCloses() throws Exception {
		showInterstitial();
		client().onPageFinished(webView, server.url() + "ad/0");
		// Now the browser intent for href is recorded even though no activity handles it.
		shadowOf(application).checkActivities(false);
		webView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(server.url() + "link/0", intent.getDataString());
		// Exactly this flag and no other.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.getFlags());
		assertTrue(heard.contains("touch"));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void tapWithoutBrowserCancelsTheClickAndCloses() throws Exception {
		showInterstitial();
		// checkActivities is still on and no activity handles the link, so opening it fails. The
		// tap comes before any page finish, and the test expects no touch event yet a closed ad.
		webView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(heard.contains("touch"));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void closeBoxClosesTheAd() throws Exception {
		showInterstitial();
		client().onPageFinished(webView, server.url() + "ad/0");
		((ViewGroup) webView.getParent()).getChildAt(1).performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void cancelClosesTheAd() throws Exception {
		ZalterenInterstitialAd ad = showInterstitial();
		assertFalse(activity.isFinishing());
		ad.cancel();
		// Cancel from the app closes the activity, but not at once, hence the wait.
		waitFor(() -> activity.isFinishing());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void timeoutClosesTheAd() throws Exception {
		// Reset to 10 in stopServer.
		ZalterenInterstitialAd.setTimeout(1);
		showInterstitial();
		assertFalse(activity.isFinishing());
		waitFor(() -> activity.isFinishing());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void pageLoadFailureClosesTheAdWithoutImpression() throws Exception {
		showInterstitial();
		client().onReceivedError(webView, WebViewClient.ERROR_CONNECT, "refused", server.url() + "ad/0");
		// A finish after the error must not undo it: the ad closes and no impression is counted.
		client().onPageFinished(webView, server.url() + "ad/0");
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
		Thread.sleep(100);
		assertEquals(0, impressions());
	}

	@Test
	public void resourceLoadFailedFromPageScriptClosesTheAd() throws Exception {
		showInterstitial();
		((ZalterenJsObject) shadowOf(webView).getJavascriptInterface(ZalterenJsObject.jsNameSpace()))
				.resourceLoadFailed("banner.png");
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ZalterenInterstitialAd.isCanceled());
		assertTrue(activity.isFinishing());
	}
}
