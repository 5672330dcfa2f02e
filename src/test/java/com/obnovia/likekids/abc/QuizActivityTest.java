/*
 * Drives QuizActivity on LessonHost's sounds. First a popup presents letters five per page, each
 * one played; pause, next, skip and Repeat move through that stage. Skip starts the asking: a
 * letter plays, and touching the visible card that starts with it counts as right. The loop
 * answers every page until the closing dialog and then checks the tone counts and saved
 * statistics.
 */
package com.obnovia.likekids.abc;

import static com.obnovia.likekids.abc.LessonHost.click;
import static com.obnovia.likekids.abc.LessonHost.idle;
import static com.obnovia.likekids.abc.LessonHost.tones;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.media.ToneGenerator;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.obnovia.likekids.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class QuizActivityTest {
	private static final int[] CARDS = {R.id.txt_view0, R.id.txt_view1, R.id.txt_view2, R.id.txt_view3, R.id.txt_view4, R.id.txt_view5};
	private LessonHost host;

	@Before
	public void setUp() throws IOException {
		host = new LessonHost();
	}

	/** A shown card whose text starts with letter, or one whose text does not. */
	private static TextView card(Activity a, String letter, boolean matching) {
		for (int id : CARDS) {
			TextView card = a.findViewById(id);
			if (View.VISIBLE == card.getVisibility() && matching == card.getText().toString().startsWith(letter))
				return card;
		}
		throw new AssertionError("no card for " + letter);
	}

	private static void touch(View card) {
		// The cards answer a bare ACTION_DOWN at 0,0; no click is needed.
		card.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
	}

	@Test
	public void showsCardsThenAsksForThemPageByPageUntilFinished() {
		Activity a = Robolectric.buildActivity(QuizActivity.class).setup().get();
		View popup = a.findViewById(R.id.alphabet_popup_view);
		TextView shown = a.findViewById(R.id.txt);
		assertEquals("ABCDE", shown.getText().toString());
		// Five sounds 800 ms apart plus 1300 ms after the last: at 4400 ms all of ABCDE has
		// played, and at 4500 ms the page turns to FGHIJ.
		idle(4 * 800 + 1300 - 100);
		assertEquals(Arrays.asList(0, 1, 2, 3, 4), host.played);
		idle(100);
		assertEquals("FGHIJ", shown.getText().toString());

		click(a, R.id.btn_pause);
		idle(5000);
		assertEquals(6, host.played.size());
		click(a, R.id.btn_pause);
		click(a, R.id.btn_next);
		assertEquals("KLMNO", shown.getText().toString());
		// Pausing after F plays nothing more; resuming replays F, and next jumps to KLMNO, playing
		// K.
		assertEquals(Arrays.asList("F", "F", "K"), host.playedLetters(5));

		int before = host.played.size();
		click(a, R.id.btn_skip);
		assertEquals(View.GONE, popup.getVisibility());
		// The first sound after skip is the asked letter. A wrong card plays nothing and sounds
		// one error tone, Say replays the asked letter, and Repeat reopens the popup at the first
		// page.
		String asked = host.letters.get(host.played.get(before));
		before = host.played.size();
		touch(card(a, asked, false));
		idle(5000);
		assertEquals(before, host.played.size());
		assertEquals(1, tones(ToneGenerator.TONE_SUP_ERROR));
		click(a, R.id.ImageButtonSay);
		assertEquals(asked, host.playedLetters(before).get(0));
		click(a, R.id.ImageButtonRepeat);
		assertEquals(View.VISIBLE, popup.getVisibility());
		assertEquals("ABCDE", shown.getText().toString());

		int pages = 0;
		// Each page takes a skip and six right touches, each answer read from the sound the
		// previous touch set off. There are ten pages in all, and on the second the popup shows
		// ABC. Sixty right answers and one wrong give 60 ack tones and an error rate of 1/61.
		while (null == ShadowAlertDialog.getLatestAlertDialog()) {
			if (1 == pages)
				assertEquals("ABC", shown.getText().toString());
			before = host.played.size();
			click(a, R.id.btn_skip);
			for (int i = 0; i < 6; i++) {
				asked = host.letters.get(host.played.get(before));
				before = host.played.size();
				touch(card(a, asked, true));
			}
			++pages;
		}
		assertEquals(1 + 2 + 3 + 4, pages);
		assertEquals(60, tones(ToneGenerator.TONE_PROP_ACK));
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).isShown());
		QuizActivity.Statistics statistics = QuizActivity.getStatistics(a);
		assertEquals(60, statistics.good);
		assertEquals(1, statistics.bad);
		assertEquals(1f / 61, statistics.getErrorRate(), 1e-6);
	}
}
