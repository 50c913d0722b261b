/*
 * Requests an interstitial ad from the server and, once ads arrive, starts a full-screen activity
 * that shows the first one. show() builds an InterstitialAdRequest that fills this object's ads
 * model, sending the publisher id as "zid" along with any targeting parameters. The request's load
 * callback passes the ad and an event callback to the activity through the static
 * ZalterenInterstitialAdRef holder, then starts the activity by Intent. Request events and
 * activity events (click, present, dismiss) are both forwarded to the listeners registered here. A
 * static cancel flag, cleared by each show(), stops a pending load from opening the activity and
 * stops impression counting.
 */
package jp.zalteren.android;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * Whenever users access some Android Activities, you can display a interstitial advertisement.
 * 
 */
public class ZalterenInterstitialAd implements AdRequestNotifier, ZalterenTargetingAPI {
	public ZalterenInterstitialAd(Context context, String publisherId) {
		super();
		
		// The context is held weakly so this object does not keep an Activity alive. show()
		// and the loaded request return early once the context has been collected.
		this.contextRef = new WeakReference<Context>(context);
		this.publisherId = publisherId;
		// Each instance gets its own model, so the requests made by its show() calls fill only
		// this instance's ads.
		this.adsModel = new ZalterenAdsModel();
	}
	
	/*
	 * -------------------------------------------------------------------------------
	 * パブリックAPI
	 * -------------------------------------------------------------------------------
	 */
	public void addRequestListener(AdRequestListener listener) {
		listeners.addRequestListener(listener);
	}

	public void removeRequestListener(AdRequestListener listener) {
		listeners.removeRequestListener(listener);
	}
	
	/**
	 * Only the publisher id is added, under "zid". If the constructor was given null, the map
	 * holds a null value for that key.
	 */
	private Map<String, String> additionalParametersForAdRequest() {
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("zid", publisherId);
		return parameters;
	}
	
	/**
	 * Creates an interstitial ad activity using an ad downloaded from the server.
	 * @param ad the ad downloaded from the server
	 */
	private void createInterstitialActivity(final ZalterenAd ad) {
		Context context = contextRef.get();
		// The context may have been collected while the request was loading.
		if (context == null) {
			Log.d(LOG_TAG, "activity is null");
			return;
		}
		
		// Bridges activity events back to this object's listeners. Load failures call cancel(),
		// which also stops onPageFinished from counting an impression.
		ZalterenInterstitialAdActivity.ZalterenInterstitialAdActivityListener callback = new ZalterenInterstitialAdActivity.ZalterenInterstitialAdActivityListener() {
			public void onClicked(ZalterenWebAdView adView) {
				listeners.notifyListenersAdTouched(ZalterenInterstitialAd.this);
				Log.d(LOG_TAG, "onTouchAd AdRequestNotifier = " + ZalterenInterstitialAd.this);
			}

			public void onResourceLoadFailed(ZalterenWebAdView adView, String url) {
				Log.d(LOG_TAG, "ZalterenInterstitialAd: onResourceLoadFailed(" + url + ")");
				cancel();
			}

			public void onPageLoadFailed(ZalterenWebAdView adView) {
				Log.d(LOG_TAG, "ZalterenInterstitialAd: onPageLoadFailed");
				cancel();
			}

			public void onPageFinished(ZalterenWebAdView adView) {
				// The impression is skipped once a cancel has happened, for example after
				// onPageLoadFailed. The flag is static, so a cancel on any instance also blocks
				// counting here until the next show().
				if (!ZalterenInterstitialAd.isCanceled()) {
					adView.countImpression(ad);
					Log.d(LOG_TAG, "start to count impression: " + ad.get("count_impression"));
				}
			}

			public void onPresentScreen(AdRequestNotifier notifier) {
				listeners.notifyListenersPresentScreen(ZalterenInterstitialAd.this);
			}
			public void onDismissScreen(AdRequestNotifier notifier) {
				listeners.notifyListenersDismissScreen(ZalterenInterstitialAd.this);
			}
			public void onClickCanceled(ZalterenWebAdView adView) {
			}
		};
		
		// The activity is started by Intent, so the ad and callback are handed over through
		// ZalterenInterstitialAdRef. Both must be set before startAdActivity() runs.
		ZalterenInterstitialAdRef.setZalterenAd(ad);
		ZalterenInterstitialAdRef.setAdCallback(callback);
		startAdActivity(context);
	}

	private void startAdActivity(Context context) {
		Intent intent = new Intent(context,
				ZalterenInterstitialAdActivity.class);
		// SINGLE_TOP reuses an ad activity already on top rather than stacking a second one.
		// NEW_TASK allows starting from a context that is not an Activity, such as an application
		// context.
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException ex) {
			Log
					.d(
							LOG_TAG,
							"can not start ZalterenInterstitialAdActivity, have you declared this activity in your AndroidManifest.xml?");
		}
	}
	
	/**
	 * Asks the ad server to retrieve an ad and call
	 * <code>ZalterenInterstitialAdActivity</code>.
	 */
	public void show() {
		Context context = contextRef.get();
		if (context == null) {
			Log.d(LOG_TAG, "activity is null");
			return;
		}
		// Clears a cancel left over from an earlier show, so this load can open the activity.
		canceled = false;
		InterstitialAdRequest request = new InterstitialAdRequest(adsModel);
		InterstitialAdRequestListener listener = new InterstitialAdRequestListener();
		// This listener relays received and failed results from the request to this object's own
		// listeners.
		request.addRequestListener(listener);
		request.setTargetingParams(getTargetingParams());
		request.connect(context, additionalParametersForAdRequest(),
				new AdRequest.AdRequestManagerCallback() {
					public void adsLoaded() {
						// A cancel() between connect and load completion drops the result. A null
						// or empty ads array also returns quietly, with no listener notified from
						// here.
						if (ZalterenInterstitialAd.isCanceled()) {
							return;
						}
						ZalterenAd[] ads = adsModel.getAds();
						if (ads == null) {
							return;
						}
						if (ads.length == 0) {
							return;
						}
						// Only the first ad is shown; any further ads in the model are ignored.
						ZalterenAd ad = ads[0];
						createInterstitialActivity(ad);
					}
				});
	}

	public void cancel() {
		// The flag is static, so cancelling one instance also stops pending loads and impression
		// counts for every other instance.
		canceled = true;
	}

	public static boolean isCanceled() {
		return canceled;
	}
	
	/*
	 * -------------------------------------------------------------------------------
	 * getter/setter
	 * -------------------------------------------------------------------------------
	 */
	public static int getTimeout() {
		return timeout;
	}

	public static void setTimeout(int timeout) {
		ZalterenInterstitialAd.timeout = timeout;
	}
	
	public void setTargetingParams(ZalterenTargetingParameters targetingParams) {
		this.mTargetingParams = targetingParams;
	}
	public ZalterenTargetingParameters getTargetingParams() {
		return this.mTargetingParams;
	}

	/*
	 * -------------------------------------------------------------------------------
	 * Private member variable and methods 
	 * -------------------------------------------------------------------------------
	 */
	private ZalterenTargetingParameters mTargetingParams = null; 
	protected InterstitialAdListeners listeners = new InterstitialAdListeners();

	private static final String LOG_TAG = "ZalterenInterstitialAd";
	private static final int TIMEOUT = 10; // default
	private static int timeout = TIMEOUT;
	/**
	 * Shared across all instances. It is read in adsLoaded and onPageFinished and is reset only by
	 * show().
	 */
	private static boolean canceled = false;
	private String publisherId = null;
	private ZalterenAdsModel adsModel;
	private WeakReference<Context> contextRef;
	
	/**
	 * onTouchAd is empty because clicks reach the listeners through the activity callback's
	 * onClicked instead.
	 */
	private class InterstitialAdRequestListener implements AdRequestListener {
		public void onReceiveAd(AdRequestNotifier notifier) {
			listeners.notifyListenersAdReceived(ZalterenInterstitialAd.this);
			Log.d(LOG_TAG, "onReceiveAd AdRequestNotifier = " + ZalterenInterstitialAd.this);
		}

		public void onFailedToReceiveAd(AdRequestNotifier notifier) {
			listeners.notifyListenersFailedToReceiveAd(ZalterenInterstitialAd.this);
			Log.d(LOG_TAG, "onFailedToReceiveAd AdRequestNotifier = " + ZalterenInterstitialAd.this);
		}

		public void onTouchAd(AdRequestNotifier notifier) {
		}
	}
}
