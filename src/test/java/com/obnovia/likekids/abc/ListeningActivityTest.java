/*
 * Drives ListeningActivity on LessonHost's timed sounds. The three fields show the previous,
 * current and next letter, and each letter plays and then gives way to the next. The tests
 * exercise pause, next and prev, the closing dialog and its result, and show that position, pause
 * and the finished state survive recreation.
 */
package com.obnovia.likekids.abc;

import static com.obnovia.likekids.abc.LessonHost.click;
import static com.obnovia.likekids.abc.LessonHost.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;

import com.obnovia.likekids.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ListeningActivityTest {
	/**
	 * Each letter takes its 300 ms sound plus a 2000 ms pause, so the next one starts at 2300 ms.
	 */
	private static final int STEP = LessonHost.SOUND_MS + 2000;
	private LessonHost host;

	@Before
	public void setUp() throws IOException {
		host = new LessonHost();
	}

	private static String shown(Activity a) {
		StringBuilder b = new StringBuilder();
		for (int id : new int[] {R.id.letterLeft, R.id.letterMid, R.id.letterRight})
			b.append('[').append(((LettersField) a.findViewById(id)).getText()).append(']');
		return b.toString();
	}

	@Test
	public void playsEveryLetterWithPauseNextPreviousAndFinishes() {
		Activity a = Robolectric.buildActivity(ListeningActivity.class).setup().get();
		// At 2200 ms only letter 0 has played; at 2300 ms the fields shift by one and B plays.
		assertEquals("[][A][B]", shown(a));
		idle(STEP - 100);
		assertEquals(Arrays.asList(0), host.played);
		idle(100);
		assertEquals("[A][B][C]", shown(a));

		click(a, R.id.btn_pause);
		idle(10 * STEP);
		assertEquals(Arrays.asList(0, 1), host.played);
		// While paused, ten steps pass with no change. next still plays C, and prev from A stays
		// on A but replays it, giving 2, 1, 0, 0.
		click(a, R.id.btn_next);
		assertEquals("[B][C][D]", shown(a));
		click(a, R.id.btn_prev);
		click(a, R.id.btn_prev);
		click(a, R.id.btn_prev);
		idle(10 * STEP);
		assertEquals("[][A][B]", shown(a));
		assertEquals(Arrays.asList(0, 1, 2, 1, 0, 0), host.played);

		// Resuming replays A at once, so all n letters have played by n*STEP - 1 ms, ending on Ü;
		// the dialog appears one STEP after the last letter starts.
		click(a, R.id.btn_pause);
		int n = host.letters.size();
		idle(n * STEP - 1);
		assertEquals(n + 6, host.played.size());
		assertEquals("[Ö][Ü][]", shown(a));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		idle(1);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(0);
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertTrue(a.isFinishing());
	}

	@Test
	public void positionPauseAndFinishSurviveRecreation() {
		ActivityController<ListeningActivity> c = Robolectric.buildActivity(ListeningActivity.class).setup();
		idle(2 * STEP);
		click(c.get(), R.id.btn_pause);
		// Recreation while paused keeps the position and the pause and plays nothing; resuming
		// replays C at once.
		c.recreate();
		idle(10 * STEP);
		assertEquals("[B][C][D]", shown(c.get()));
		assertEquals(Arrays.asList(0, 1, 2), host.played);

		click(c.get(), R.id.btn_pause);
		assertEquals(Arrays.asList(0, 1, 2, 2), host.played);
		idle(host.letters.size() * STEP);
		AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
		// A finished lesson survives recreation as a new dialog, with no sound replayed; its
		// negative button ends with RESULT_CANCELED.
		c.recreate();
		int played = host.played.size();
		idle(10 * STEP);
		assertEquals(played, host.played.size());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotSame(first, dialog);
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle(0);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(c.get()).getResultCode());
		assertTrue(c.get().isFinishing());
	}
}
