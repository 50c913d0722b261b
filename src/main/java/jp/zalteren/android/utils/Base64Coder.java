/*
 * Thin wrapper over android.util.Base64 with the DEFAULT flags; bad padding throws
 * IllegalArgumentException.
 */
package jp.zalteren.android.utils;

import android.util.Base64;

/**
 * Decodes the Base64 text of the images embedded in the library.
 */
public class Base64Coder {

	public static byte[] decode(String encoded) {
		return Base64.decode(encoded, Base64.DEFAULT);
	}
}
