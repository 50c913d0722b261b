/*
 * Wraps one element of the answer's "ads" array and reads its fields on demand.
 */
package jp.zalteren.android;

import android.graphics.Rect;

import org.json.JSONObject;

/**
 * One ad of the server's answer. Its fields: "src", the page to load; "href", the link a tap
 * opens; "count_impression", the URL that counts one impression; "width" and "height" in dip.
 */
public class ZalterenAd {

	private final JSONObject fields;

	ZalterenAd(JSONObject fields) {
		this.fields = fields;
	}

	/**
	 * Returns null where the ad has no such field.
	 */
	public String get(String key) {
		// isNull covers both an absent key and a JSON null; other values come back as text, so a
		// width of 300 reads as "300".
		return fields.isNull(key) ? null : fields.optString(key);
	}

	public Rect interstitialAdSize() {
		return new Rect(0, 0, fields.optInt("width"), fields.optInt("height"));
	}
}
