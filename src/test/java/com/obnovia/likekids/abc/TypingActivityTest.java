/*
 * Drives TypingActivity on LessonHost's sounds. Each round plays a letter sequence, and the child
 * types it on four rows of letter buttons; a full correct sequence sounds an ack tone, and the
 * next round plays after the waits used here. A wrong key clears the input and sounds an error
 * tone. The tests run every round to the closing dialog and check the counts, then show that typed
 * input and round survive a rebuild from saved state.
 */
package com.obnovia.likekids.abc;

import static com.obnovia.likekids.abc.LessonHost.click;
import static com.obnovia.likekids.abc.LessonHost.idle;
import static com.obnovia.likekids.abc.LessonHost.tones;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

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
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TypingActivityTest {
	private LessonHost host;

	@Before
	public void setUp() throws IOException {
		host = new LessonHost();
	}

	private static void press(Activity a, String letter) {
		for (int row : new int[] {R.id.letters_1, R.id.letters_2, R.id.letters_3, R.id.letters_4}) {
			ViewGroup buttons = a.findViewById(row);
			for (int i = 0; i < buttons.getChildCount(); i++) {
				Button button = (Button) buttons.getChildAt(i);
				if (letter.equals(button.getText().toString())) {
					assertTrue(button.isEnabled());
					button.performClick();
					return;
				}
			}
		}
		throw new AssertionError("no button " + letter);
	}

	@Test
	public void typesEachPlayedSequenceUntilAllLessonsFinished() {
		ActivityController<TypingActivity> c = Robolectric.buildActivity(TypingActivity.class).setup();
		Activity a = c.get();
		TextView input = a.findViewById(R.id.txt_view);
		idle(1000);
		int before = 0;
		int rounds = 0;
		while (null == ShadowAlertDialog.getLatestAlertDialog()) {
			// The letters played since the last presses make up this round's sequence; a key press
			// plays its letter too, so before is taken only after the presses.
			List<String> sequence = host.playedLetters(before);
			if (1 == rounds) {
				// Round 1 is A, B: A appears in the input, the wrong C clears it, and the error
				// tone is counted after 500 ms.
				assertEquals(Arrays.asList("A", "B"), sequence);
				press(a, "A");
				assertEquals("A", input.getText().toString());
				press(a, "C");
				assertEquals("", input.getText().toString());
				idle(500);
				assertEquals(1, tones(ToneGenerator.TONE_SUP_ERROR));
				before += 2;
			}
			if (2 == rounds) {
				// Round 2 has three letters: Say replays them right after them, and Repeat goes
				// back to the one-letter first round.
				click(a, R.id.ImageButtonSay);
				idle(4000);
				assertEquals(sequence, host.playedLetters(before + 3));
				click(a, R.id.ImageButtonRepeat);
				idle(4000);
				sequence = host.playedLetters(before + 6);
				assertEquals(Arrays.asList("A"), sequence);
			}
			for (String letter : sequence)
				press(a, letter);
			before = host.played.size();
			idle(1500 + 4000);
			++rounds;
		}
		// There are 31 rounds with one ack tone each. good counts letters: 36 (1 to 8) + 84 (three
		// runs of 1 to 7) + 4 = 124, where the 4 match the A before the wrong C and the A and A, B
		// typed again after Repeat.
		assertEquals(29 + 2, rounds);
		assertEquals(rounds, tones(ToneGenerator.TONE_PROP_ACK));
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).isShown());
		// Statistics are read only after the activity has paused.
		c.pause();
		TypingActivity.Statistics statistics = TypingActivity.getStatistics(a);
		assertEquals(8 * 9 / 2 + 3 * 7 * 8 / 2 + 4, statistics.good);
		assertEquals(1, statistics.bad);
		assertEquals(1f / (statistics.good + 1), statistics.getErrorRate(), 1e-6);
	}

	@Test
	public void inputAndRoundSurviveProcessRestart() {
		ActivityController<TypingActivity> c = Robolectric.buildActivity(TypingActivity.class).setup();
		idle(1000);
		press(c.get(), "A");
		idle(1500 + 4000);
		press(c.get(), "A");
		Bundle saved = new Bundle();
		c.saveInstanceState(saved).pause().stop().destroy();
		// A new process reads the saved state, so it must be the same in every process: the
		// quiz is the second state.
		assertEquals(1, saved.getInt("state"));
		// The restored activity still shows the typed A. Pressing B plays B and completes A, B,
		// and the next round plays A, B, C.
		c = Robolectric.buildActivity(TypingActivity.class).setup(saved);
		assertEquals("A", ((TextView) c.get().findViewById(R.id.txt_view)).getText().toString());
		int before = host.played.size();
		press(c.get(), "B");
		idle(1500 + 4000);
		assertEquals(Arrays.asList("B", "A", "B", "C"), host.playedLetters(before));
	}
}
