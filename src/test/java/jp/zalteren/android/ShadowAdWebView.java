/*
 * Robolectric swaps it in for WebView where a test names it in @Config(shadows); each loadUrl
 * keeps ShadowWebView's record of the URL, then stores the real view in the static lastLoaded.
 */
package jp.zalteren.android;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

/**
 * Robolectric's WebView shadow, which also keeps the web view that loaded a page last: the
 * interstitial's view is not on screen until its page has finished.
 */
@Implements(WebView.class)
public class ShadowAdWebView extends ShadowWebView {

	public static WebView lastLoaded;

	@RealObject
	private WebView webView;

	@Implementation
	@Override
	protected void loadUrl(String url) {
		super.loadUrl(url);
		lastLoaded = webView;
	}
}
