/*
 * Plays an alphabet aloud letter by letter while showing the previous, current and next letter in
 * three LettersField views, with pause, previous and next buttons. mCurLetter is the shared
 * cursor: the playback callback advances it, the buttons move it, and visualizeCurrLetter redraws
 * from it. The paused flag lives only in the pause button's tag, so setPaused in onCreate must run
 * before any isPaused call. State survives recreation through the saved bundle, and onResume
 * either only redraws (paused or finished) or restarts playback from the cursor.
 */
package com.obnovia.likekids.abc;

import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.obnovia.likekids.R;

import java.util.ArrayList;

public class ListeningActivity extends AlphabetActivity {
	private static final String KEY_CUR_LETTER = "curLetter";
	private static final String KEY_FINISHED = "finished";
	private static final String KEY_PAUSED = "paused";
	private final int TIMEOUT = 2000;
	/**
	 * Index of the letter on show; -1 means playback has not reached any letter yet, which next,
	 * prev and playCurrentLetter treat as a no-op.
	 */
	private int mCurLetter = -1;
	/**
	 * Set once the whole alphabet has played; it keeps onResume from restarting playback and makes
	 * onCreate show the finish message again after recreation.
	 */
	private boolean mFinished = false;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// An empty alphabet leaves nothing to show, so the activity closes before inflating its
		// layout.
		if (mAlphabet.isEmpty()) {
			finish();
			return;
		}
		setContentView(R.layout.alphabet_listening);
		boolean paused = false;
		if (savedInstanceState != null) {
			mCurLetter = savedInstanceState.getInt(KEY_CUR_LETTER);
			paused = savedInstanceState.getBoolean(KEY_PAUSED);
			mFinished = savedInstanceState.getBoolean(KEY_FINISHED);
		}
		// Runs even without a saved state, so the pause button's tag is always set before isPaused
		// reads it.
		setPaused(paused);
		{
			LettersField lf;
			lf = (LettersField) findViewById(R.id.letterLeft);
			lf.setMeasuredText("W");
			lf = (LettersField) findViewById(R.id.letterMid);
			lf.setMeasuredText("W");
			lf = (LettersField) findViewById(R.id.letterRight);
			lf.setMeasuredText("W");
		}
		if (mFinished) {
			finishAlphabet();
		}
	}
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(KEY_FINISHED, mFinished);
		outState.putInt(KEY_CUR_LETTER, mCurLetter);
		outState.putBoolean(KEY_PAUSED, isPaused());
	}
	@Override
	protected void onPause() {
		super.onPause();
		// Stops audio while the activity is in the background; onResume restarts from mCurLetter.
		mPlayer.stop();
	}
	@Override
	protected void onResume() {
		super.onResume();
		hookUI();
		// Paused or finished only redraws the letters; otherwise playback resumes from mCurLetter,
		// for example after a rotation in the middle of the alphabet.
		if (isPaused() || mFinished) {
			visualizeCurrLetter();
		} else {
			startAlphabet();
		}
	}
	private void hookUI() {
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		LinearLayout btns = (LinearLayout) findViewById(R.id.buttons);
		ImageButton btn = (ImageButton) btns.findViewById(R.id.btn_pause);
		btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isPaused()) {
					resume();
				} else {
					pause();
				}
			}
		});
		btn = (ImageButton) btns.findViewById(R.id.btn_prev);
		btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				prev();
			}
		});
		btn = (ImageButton) btns.findViewById(R.id.btn_next);
		btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				next();
			}
		});
	}
	private boolean m_textSizeCalc = false;
	/**
	 * Takes the smallest fitted size over every letter for each field, so all letters share one
	 * size; the left and right fields use the same small size.
	 */
	private void calcTextSize() {
		if (m_textSizeCalc)
			return;
		float minSmall = 1000, minLarge = 1000;
		LettersField lfSmall = (LettersField) findViewById(R.id.letterLeft);
		LettersField lfLarge = (LettersField) findViewById(R.id.letterMid);
		for (int i = 0; i < mAlphabet.size(); i++) {
			float small = lfSmall.refittedTextSize(mAlphabet.get(i), lfSmall.getWidth(), lfSmall.getHeight());
			float large = lfLarge.refittedTextSize(mAlphabet.get(i), lfLarge.getWidth(), lfLarge.getHeight());
			if (small < minSmall) 
				minSmall = small;
			if (large < minLarge)
				minLarge = large;
		}
		// A near-zero size, as when the views are not measured yet, leaves the flag false so a
		// later call tries again.
		if (minSmall <= 0.1 || minLarge <= 0.1)
			return;
		m_textSizeCalc = true;
		((LettersField) findViewById(R.id.letterLeft)).setTextSize(TypedValue.COMPLEX_UNIT_PX, minSmall);
		((LettersField) findViewById(R.id.letterMid)).setTextSize(TypedValue.COMPLEX_UNIT_PX, minLarge);
		((LettersField) findViewById(R.id.letterRight)).setTextSize(TypedValue.COMPLEX_UNIT_PX, minSmall);
		findViewById(R.id.letterLeft).requestLayout();
		findViewById(R.id.letterMid).requestLayout();
		findViewById(R.id.letterRight).requestLayout();
		View root = ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
		root.requestLayout();
		root.invalidate();
	}
	private void setViewLetter(int view, String letter, boolean highlight) {
		LettersField lf = (LettersField) findViewById(view);
		ArrayList<String> seq = new ArrayList<String>();
		seq.add(letter);
		lf.setSequence(seq, highlight ? 0 : -1);
	}
	private void visualizeCurrLetter() {
		// Blank neighbours mark the ends: with 26 letters and mCurLetter 0 the left is empty, the
		// middle shows index 0 and the right index 1; at 25 the right is empty; at -1 only the
		// right field shows index 0.
		String letter_left = mCurLetter <= 0 ? "" : mAlphabet.get(mCurLetter - 1);
		String letter_mid  = mCurLetter < 0  ? "" : mAlphabet.get(mCurLetter);
		String letter_right = mCurLetter >= mAlphabet.size() - 1 ? "" :
							mAlphabet.get(mCurLetter + 1);
		setViewLetter(R.id.letterLeft, letter_left, false);
		setViewLetter(R.id.letterMid, letter_mid, true);
		setViewLetter(R.id.letterRight, letter_right, false);
	}
	private void startAlphabet() {
		visualizeCurrLetter();
		playAll();
	}
	private void playAll() {
		final OnCompletionListener completionListener = new OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				finishAlphabet();
			}
		};
		final lettersPlaybackInterface playbackInterface = new lettersPlaybackInterface() {
			@Override
			public int getNewPlaybackDelay(int lettersRemaining) {
				// Maps the remaining count to an index: with 26 letters, 25 remaining gives 0 and
				// 0 remaining gives 25.
				mCurLetter = mAlphabet.size() - lettersRemaining - 1;
				visualizeCurrLetter();
				return TIMEOUT;
			}
		};
		play(mAlphabet, completionListener, playbackInterface, mCurLetter);
	}
	private void playCurrentLetter() {
		// Guards the index bounds and plays nothing before playback has reached a letter.
		if (mCurLetter == -1 || mCurLetter >= mAlphabet.size())
			return;
		ArrayList<String> letter = new ArrayList<String>();
		letter.add(mAlphabet.get(mCurLetter));
		// Plays one letter with no listeners, so the cursor and the finished state stay as they
		// are.
		play(letter, null, null, -1);
	}
	private void play(ArrayList<String> letters, final OnCompletionListener p,
			final lettersPlaybackInterface lpi, int startFrom) {
		// Stopping first keeps two sequences from sounding at once.
		mPlayer.stop();
		playLetters(letters, p, lpi, startFrom);
	}
	private void pause() {
		if (!isPaused()) {
			setPaused(true);
			mPlayer.stop();
		}
	}
	private void resume() {
		if (isPaused()) {
			setPaused(false);
			startAlphabet();
		}
	}
	private void next() {
		if (mCurLetter == -1 || mCurLetter >= mAlphabet.size())
			return;
		// At the last letter the cursor stays put and that letter is shown and played again.
		if (mCurLetter < mAlphabet.size() - 1) {
			mCurLetter++;
		}
		if (!isPaused()) {
			startAlphabet();
		} else {
			visualizeCurrLetter();
			playCurrentLetter();
		}
	}
	private void prev() {
		if (mCurLetter == -1)
			return;
		// At the first letter the cursor stays at 0.
		if (mCurLetter > 0) {
			mCurLetter--;
		}
		// Unpaused, playback restarts from the new cursor through the rest of the alphabet;
		// paused, only this one letter is shown and spoken.
		if (!isPaused()) {
			startAlphabet();
		} else {
			visualizeCurrLetter();
			playCurrentLetter();
		}
	}
	private void setPaused(boolean paused) {
		LinearLayout btns = (LinearLayout) findViewById(R.id.buttons);
		ImageButton btn = (ImageButton) btns.findViewById(R.id.btn_pause);
		// The icon shows the action a tap will take: play while paused, pause while playing.
		btn.setImageResource(paused ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause);
		btn.setTag(paused);
	}
	private boolean isPaused() {
		LinearLayout btns = (LinearLayout) findViewById(R.id.buttons);
		ImageButton btn = (ImageButton) btns.findViewById(R.id.btn_pause);
		return (Boolean) btn.getTag();
	}
	void finishAlphabet() {
		mFinished = true;
		showFinishMessage(R.string.StrLessonFinishedMessage, R.string.Yes);
	}
}
