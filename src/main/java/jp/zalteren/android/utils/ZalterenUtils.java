/*
 * Reads the display density from the context's resources; the high-resolution check builds on it.
 */
package jp.zalteren.android.utils;

import android.content.Context;

public class ZalterenUtils {

	/**
	 * The display's density: 1.0 at 160 dpi, 2.0 at 320 dpi.
	 */
	public static float displayDensity(Context context) {
		return context.getResources().getDisplayMetrics().density;
	}

	/**
	 * True where the density is above 1, so that high-resolution images are picked.
	 */
	public static boolean hasHighResolutionDisplay(Context context) {
		// Strictly above 1: a density of 1.0 gives false, 1.5 gives true.
		return displayDensity(context) > 1.0f;
	}
}
