/*
 * Builds the request URL from the server address, the path a subclass fixes, the caller's
 * parameters and any targeting pairs. It fetches that URL on a new thread and parses the JSON into
 * ZalterenAd objects. The result goes back to the main thread through a Handler. There it replaces
 * the shared ZalterenAdsModel's ads, then the listeners hear of success or failure, then the
 * caller's callback runs. Every failure becomes an empty array, so the main-thread half handles
 * one shape only.
 */
package jp.zalteren.android;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Asks the ad server for ads with one HTTP GET, off the main thread. The server answers JSON:
 * {"ads": [{"src": ..., "href": ..., "count_impression": ..., "width": 300, "height": 250}]}.
 */
public abstract class AdRequest implements AdRequestNotifier {

	public interface AdRequestManagerCallback {
		/**
		 * Called on the main thread once the model holds the answer's ads, none after a failure.
		 */
		void adsLoaded();
	}

	private static final String LOG_TAG = "AdRequest";
	private static String serverUrl = "https://ad.zalteren.example/";

	private final InterstitialAdListeners listeners = new InterstitialAdListeners();
	private final ZalterenAdsModel adsModel;
	private final String path;
	private ZalterenTargetingParameters targetingParams = null;

	AdRequest(ZalterenAdsModel adsModel, String path) {
		this.adsModel = adsModel;
		this.path = path;
	}

	/**
	 * Sets the ad server's address, ending with "/", for all requests made after this call.
	 */
	public static void setServerUrl(String url) {
		serverUrl = url;
	}

	public void addRequestListener(AdRequestListener listener) {
		listeners.addRequestListener(listener);
	}

	public void removeRequestListener(AdRequestListener listener) {
		listeners.removeRequestListener(listener);
	}

	public void setTargetingParams(ZalterenTargetingParameters targetingParams) {
		this.targetingParams = targetingParams;
	}

	/**
	 * Sends the parameters and the targeting pairs as the query; pairs without a value are left out.
	 */
	public void connect(Context context, Map<String, String> parameters, final AdRequestManagerCallback callback) {
		// The path is joined to the base as text, so the base needs its trailing slash; without it
		// the path would join the base's last segment.
		Uri.Builder builder = Uri.parse(serverUrl + path).buildUpon();
		// Caller parameters go first, then targeting pairs, each in its map's iteration order; a
		// key in both maps is sent twice, since appendQueryParameter adds rather than replaces.
		appendQuery(builder, parameters);
		if (targetingParams != null) {
			appendQuery(builder, targetingParams);
		}
		final String url = builder.build().toString();
		// Whatever thread calls connect, this handler posts to the main looper, where the model
		// and the listeners are touched.
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			public void run() {
				final ZalterenAd[] ads = load(url);
				handler.post(new Runnable() {
					public void run() {
						// The model is updated before the listeners run, so a listener that reads
						// getAds already sees this answer, which is empty after a failure.
						adsModel.setAds(ads);
						if (ads.length > 0) {
							listeners.notifyListenersAdReceived(AdRequest.this);
						} else {
							listeners.notifyListenersFailedToReceiveAd(AdRequest.this);
						}
						callback.adsLoaded();
					}
				});
			}
		}).start();
	}

	private static void appendQuery(Uri.Builder builder, Map<String, String> pairs) {
		for (Map.Entry<String, String> pair : pairs.entrySet()) {
			if (pair.getValue() != null) {
				builder.appendQueryParameter(pair.getKey(), pair.getValue());
			}
		}
	}

	/**
	 * Returns no ads where the server can't be reached, answers an HTTP error or an unreadable body.
	 */
	private static ZalterenAd[] load(String url) {
		Log.d(LOG_TAG, "request: " + url);
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			try {
				// Any status but 200, including other 2xx codes, counts as a failure.
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					Log.d(LOG_TAG, "ad server answered HTTP " + connection.getResponseCode());
					return new ZalterenAd[0];
				}
				JSONArray array = new JSONObject(read(connection.getInputStream())).getJSONArray("ads");
				ZalterenAd[] ads = new ZalterenAd[array.length()];
				for (int i = 0; i < ads.length; i++) {
					// One element that is not an object throws JSONException, which drops the
					// whole answer rather than only that ad.
					ads[i] = new ZalterenAd(array.getJSONObject(i));
				}
				return ads;
			} finally {
				// Runs on the early return and on exceptions alike.
				connection.disconnect();
			}
		} catch (IOException e) {
			Log.d(LOG_TAG, "ad request failed: " + e);
		} catch (JSONException e) {
			Log.d(LOG_TAG, "ad server's answer can't be read: " + e);
		}
		return new ZalterenAd[0];
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		return out.toString("UTF-8");
	}
}
