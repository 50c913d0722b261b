/*
 * Wires one ad's WebView to a WebAdCallback. create stores the ad and lets the subclass build the
 * layout holding _webView. It then attaches a WebViewClient and a ZalterenJsObject that report
 * page and resource results, and loads the page. Taps reach openLink through the touch listener
 * that setClickListener installs, and countImpression sends one background GET per view. openLink
 * reads the ad that create stored, so create must run before any tap.
 */
package jp.zalteren.android;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Shows one web ad: loads the ad's page, opens the ad's link on a tap and counts its impression.
 * Subclasses lay the web view out in createAdLayout.
 */
public abstract class ZalterenWebAdView extends FrameLayout {

	public interface WebAdCallback {
		void onPageFinished(ZalterenWebAdView adView);
		void onClicked(ZalterenWebAdView adView);
		void onPageLoadFailed(ZalterenWebAdView adView);
		void onResourceLoadFailed(ZalterenWebAdView adView, String resourceName);
		void onClickCanceled(ZalterenWebAdView adView);
	}

	private static final String LOG_TAG = "ZalterenWebAdView";
	protected WebView _webView = null;
	private ZalterenAd ad = null;
	private boolean impressionCounted = false;

	public ZalterenWebAdView(Context context) {
		super(context);
	}
	public ZalterenWebAdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ZalterenAd getAd() {
		return ad;
	}

	/**
	 * Builds and shows the layout, then loads the ad's page ("src") into _webView.
	 */
	public void create(ZalterenAd ad, final WebAdCallback callback) {
		this.ad = ad;
		// createAdLayout has to assign _webView, since the lines below use it right away.
		addView(createAdLayout(ad, callback));
		_webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				callback.onPageFinished(ZalterenWebAdView.this);
			}
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				callback.onPageLoadFailed(ZalterenWebAdView.this);
			}
		});
		_webView.addJavascriptInterface(new ZalterenJsObject(new ZalterenJsObject.ZalterenJSListener() {
			public void onResourceLoadFailed(String resourceName) {
				callback.onResourceLoadFailed(ZalterenWebAdView.this, resourceName);
			}
		}), ZalterenJsObject.jsNameSpace());
		// Loaded last, so the client and the script interface are in place before the page can
		// report anything.
		_webView.loadUrl(ad.get("src"));
	}

	/**
	 * Returns the layout that holds _webView, which it creates and passes to setClickListener.
	 */
	protected abstract RelativeLayout createAdLayout(ZalterenAd ad, WebAdCallback callback);

	/**
	 * A tap on the web view opens the ad's link ("href") in the browser, not in the page.
	 */
	public void setClickListener(WebView webView, final WebAdCallback callback) {
		webView.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					openLink(callback);
				}
				// Returning true consumes every touch, so the page itself never gets taps or
				// scrolls; only ACTION_UP acts.
				return true;
			}
		});
	}

	private void openLink(WebAdCallback callback) {
		String link = ad.get("href");
		// A missing or empty href, or no activity able to open it, ends in onClickCanceled; only a
		// started activity gives onClicked.
		if (link != null && link.length() > 0) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
			// Needed because getContext() need not be an Activity, and starting an activity from
			// another context without this flag fails.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			try {
				getContext().startActivity(intent);
				callback.onClicked(this);
				return;
			} catch (ActivityNotFoundException e) {
				Log.d(LOG_TAG, "no activity opens " + link);
			}
		}
		callback.onClickCanceled(this);
	}

	/**
	 * Requests the ad's "count_impression" URL off the main thread, once for this view.
	 */
	public void countImpression(final ZalterenAd ad) {
		if (impressionCounted) {
			return;
		}
		// Set before the thread starts and never cleared, so a second call sends nothing, even
		// while the first request is running or after it failed.
		impressionCounted = true;
		new Thread(new Runnable() {
			public void run() {
				try {
					// getResponseCode is what sends the request; the ad argument is used here, not
					// the field that create stored.
					HttpURLConnection connection = (HttpURLConnection) new URL(ad.get("count_impression")).openConnection();
					Log.d(LOG_TAG, "impression counted: HTTP " + connection.getResponseCode());
					connection.disconnect();
				} catch (IOException e) {
					Log.d(LOG_TAG, "impression not counted: " + e);
				}
			}
		}).start();
	}
}
