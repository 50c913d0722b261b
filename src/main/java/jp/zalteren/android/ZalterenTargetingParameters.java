/*
 * A plain HashMap, so pairs go out in hash order, not insertion order.
 */
package jp.zalteren.android;

import java.util.HashMap;

/**
 * Targeting pairs, such as "gender" and "f", that the ad request sends as query parameters.
 */
public class ZalterenTargetingParameters extends HashMap<String, String> {
	private static final long serialVersionUID = 1L;
}
