/*
 * JavaScript is switched on in the constructor, before any page loads, so it holds for every page
 * this view shows.
 */
package jp.zalteren.android;

import android.content.Context;
import android.webkit.WebView;

/**
 * The web view of an ad's page, with JavaScript on so that the page's script can call
 * ZalterenJsObject.
 */
class ZalterenWebView extends WebView {

	public ZalterenWebView(Context context) {
		super(context);
		getSettings().setJavaScriptEnabled(true);
	}
}
