/*
 * Robolectric tests of ZalterenOptoutButton placed alone in a plain activity: taps are sent as
 * single ACTION_UP events, and the label text and the started intents are read after each.
 */
package jp.zalteren.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ZalterenOptoutButtonTest {

	private Activity activity;
	private ZalterenOptoutButton button;
	private TextView label;

	@Before
	public void placeButton() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		button = new ZalterenOptoutButton(activity);
		activity.setContentView(button);
		label = (TextView) button.getChildAt(0);
	}

	private void tap() {
		button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		// Runs what the tap posted within the next 200 ms, well short of the three-second hide.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
	}

	@Test
	public void tapShowsLabelSecondTapOpensOptoutUrlAndLabelHidesAfterThreeSeconds() {
		tap();
		assertEquals("About this ad", label.getText().toString());
		tap();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		// The URL the button opens when none was set.
		assertEquals("http://www.optout.example", intent.getDataString());
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.getFlags());

		tap();
		// After three idle seconds the label is cleared, and the next tap shows it again instead
		// of opening the URL.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals("", label.getText().toString());
		tap();
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals("About this ad", label.getText().toString());
	}

	@Test
	public void nullOrEmptyUrlKeepsThePreviousOne() {
		button.setUrlString("http://optout.zalteren.example/");
		// Null and empty are both ignored, so the URL set first is the one opened after the two
		// taps.
		button.setUrlString(null);
		button.setUrlString("");
		tap();
		tap();
		assertEquals("http://optout.zalteren.example/", shadowOf(activity).getNextStartedActivity().getDataString());
	}
}
