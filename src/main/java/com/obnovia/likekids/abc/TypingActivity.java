/*
 * A letter-typing game: the alphabet is cut into parts, and for each part a growing run of its
 * letters is played aloud, which the child then repeats by clicking shuffled letter buttons.
 * onCreate builds the parts and buttons. onResume starts or resumes play through newPart. playPart
 * plays the letters and enables the buttons when playback completes. The click listener checks the
 * input against the current part and, through delayed callbacks, advances mCurrentLetter and then
 * mCurrentPart. mState gates clicks, mActivityIsRunning mutes delayed callbacks after onPause, and
 * good/bad click counts are saved to shared preferences on pause and reloaded on resume.
 */
package com.obnovia.likekids.abc;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obnovia.likekids.Quiz;
import com.obnovia.likekids.R;
import com.obnovia.likekids.UISounds;
import com.obnovia.likekids.Utility;

import java.util.ArrayList;
import java.util.List;

public class TypingActivity extends AlphabetActivity
{
	/**
	 * Counts correct and wrong letter clicks and persists them under keys prefixed with the
	 * Quiz.SavedState class name.
	 */
	public static class Statistics
	{
		private static final String sSavePrefix = Quiz.SavedState.class.getName() + ".";
		
		public int good = 0;
		public int bad = 0;
		
		/**
		 * Only writes into the caller's editor; the caller must commit, as saveState does.
		 */
		public void save(SharedPreferences.Editor pe)
		{
			pe.putInt(sSavePrefix + "good", good);
			pe.putInt(sSavePrefix + "bad", bad);
		}
		
		public void load(SharedPreferences sp)
		{
			good = sp.getInt(sSavePrefix + "good", 0);
			bad = sp.getInt(sSavePrefix + "bad", 0);
		}
		
		public float getErrorRate()
		{
			// Zero when nothing is counted, avoiding a division by zero; otherwise the share of
			// bad clicks, so 3 good and 1 bad give 0.25.
			return (good + bad) == 0 ? 0 : (float)bad / (float)(good + bad);
		}
	}
	
	private static final int initialDelay = 500;
	private static final int newPartDelay = 1000; // before moving on to the next letter or part
	private static final int afterLetterDelay = 500;
	private static final int ROWS = 4;
	private static final int[] btnIDs = new int[] {R.id.letters_1, R.id.letters_2, R.id.letters_3, R.id.letters_4};
	private static final int LETTERS_PER_ROW = 8;
	private static final int sDelay = 100;
	/**
	 * Permutation of alphabet indices: the k-th button, counted row by row, shows letter
	 * mBtnIdxs[k].
	 */
	private int[] mBtnIdxs;

	private Statistics mStatistics = new Statistics();
	
	// alphabet sliced to parts in onCreate, parts are played one by one
	private ArrayList<ArrayList<String>> mParts = new ArrayList<ArrayList<String>>();
	
	/**
	 * Letters clicked in the current attempt, compared against the start of the current part.
	 */
	private ArrayList<String> mInput = new ArrayList<String>();
	private int mCurrentPart = 0;
	/**
	 * Index of the last letter of the sequence to type, so the sequence holds mCurrentLetter + 1
	 * letters.
	 */
	private int mCurrentLetter = 0;
	
	private enum eState
	{
		show,
		quiz, 
		finish
	} 	
	/**
	 * show while letters play or between steps, quiz while clicks are accepted, finish at the end;
	 * saved as its ordinal.
	 */
	private eState mState = eState.show;

	/**
	 * Set false in onPause so pending delayed runnables do nothing.
	 */
	private boolean mActivityIsRunning = false;
	
	private View.OnClickListener mOnClick = new View.OnClickListener()
	{
		public void onClick(View v) // letter button was clicked
		{
			if (mState != eState.quiz) // not waiting for input, ignore a button click
				return;

			mPlayer.stop();
			// The tag is the alphabet index set when the button was built, so the letter does not
			// depend on the button's position.
			int letterIdx = (Integer)v.getTag();
			playLetter(letterIdx);
			String letter = mAlphabet.get(letterIdx);
			mInput.add(letter);

			// Earlier entries already matched on previous clicks, so in practice the newest click
			// decides the outcome.
			for (int i = 0; i < mInput.size(); ++i) // check current part for correctness
			{
				// user input
				String s1 = mInput.get(i);
				// right sequence of letters
				String s2 = mParts.get(mCurrentPart).get(i);
				if (!s1.equals(s2))
				{
					// we're bad :(
					mStatistics.bad++;
					// A wrong click plays the bad sound after 500 ms and empties the input; the
					// state stays quiz, so the whole sequence must be retyped without a replay.
					delayedCall(new Runnable()
					{
						public void run()
						{
							if (mActivityIsRunning)
								UISounds.playBad();
						}
					}, initialDelay);
					// clear input and show all again
					mInput.clear();
					showCurrentTyping();
					return;
				}
			}
			// input so far is correct
			mStatistics.good++;
			showCurrentTyping();
			// With mCurrentLetter 2 the third correct click completes the sequence; the good sound
			// follows 500 ms later, and newPart runs 1000 ms after that to play a longer sequence
			// or move on.
			if (mInput.size() == mCurrentLetter + 1)
			{
				// whole sequence typed
				// disable buttons while playing the next sequence
				enableButtons(false);
				// next letter
				mCurrentLetter++;
				mInput.clear();
				mState = eState.show;
				delayedCall(new Runnable()
				{
					public void run()
					{
						if (mActivityIsRunning)
						{
							showCurrentTyping();
							UISounds.playGood();
							delayedCall(new Runnable()
							{
								public void run()
								{
									if (mActivityIsRunning)
										newPart();
								}
							}, newPartDelay);
						}
					}
				}, initialDelay);
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// With an empty alphabet the activity closes at once.
		if (!mAlphabet.isEmpty())
		{
			setContentView(R.layout.alphabet_typing);
			
			splitAlphabet(mAlphabet, mParts, LETTERS_PER_ROW);

			mBtnIdxs = new int[mAlphabet.size()];
			for (int i = 0; i < mAlphabet.size(); ++i)
				mBtnIdxs[i] = i;
			
			LinearLayout btnsQuiz = (LinearLayout)findViewById(R.id.toolbar);
			btnsQuiz.findViewById(R.id.ImageButtonSee).setVisibility(View.GONE);
			btnsQuiz.findViewById(R.id.delim0).setVisibility(View.GONE);
			btnsQuiz.findViewById(R.id.ImageButtonText).setVisibility(View.GONE);
			btnsQuiz.findViewById(R.id.delim2).setVisibility(View.GONE);
			
			((ImageButton)btnsQuiz.findViewById(R.id.ImageButtonSay)).setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					// Replays the current sequence from its first letter; playPart disables the
					// buttons until playback completes.
					playPart(0);
				}
			});
			((ImageButton)btnsQuiz.findViewById(R.id.ImageButtonRepeat)).setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					// Restarts the current part from its first letter; mCurrentPart is kept.
					mCurrentLetter = 0;
					mInput.clear();
					newPart();
				}
			});
			
			makeButtons();
			enableButtons(false);

			if (savedInstanceState != null) // restore state
			{
				// restore last saved
				int savedState = savedInstanceState.getInt(KEY_STATE);
				// Maps the saved ordinal back to the enum; any value other than show or quiz
				// becomes finish.
				mState = savedState == eState.show.ordinal() ? eState.show : (savedState == eState.quiz.ordinal() ? eState.quiz : eState.finish); 
				mCurrentPart = savedInstanceState.getInt(KEY_CURRENT);
				mCurrentLetter = savedInstanceState.getInt(KEY_CURRENT_LETTER);
				// The saved list replaces the input, so a half-typed sequence survives recreation.
				mInput = savedInstanceState.getStringArrayList(KEY_INPUT);
				showCurrentTyping();
				if (mState.equals(eState.quiz))
					enableButtons(true);
			}
			else // set defaults
			{
				// The counters are already zero from their initializers; since mState is show,
				// onResume then plays the first letter.
				showCurrentTyping();
				mCurrentPart = 0;
				mCurrentLetter = 0;
			}
		}
		else
			finish();
	}

	private static final String KEY_STATE = "state";
	private static final String KEY_CURRENT = "current";
	private static final String KEY_CURRENT_LETTER = "currentLetter";
	private static final String KEY_CURRENT_TASK = "currentTask";
	private static final String KEY_INPUT = "input";
	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
	    super.onSaveInstanceState(outState);
	    outState.putInt(KEY_STATE, mState.ordinal());
	    outState.putInt(KEY_CURRENT, mCurrentPart);
	    outState.putInt(KEY_CURRENT_LETTER, mCurrentLetter);
	    outState.putStringArrayList(KEY_INPUT, mInput);
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		// Counts are saved and callbacks muted before playback is stopped.
		saveState();
		mActivityIsRunning = false;
		mPlayer.stop();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		loadState(this, mStatistics);
		mActivityIsRunning = true;
		// Only show replays; in quiz the restored input and enabled buttons stay as they are.
		if (mState.equals(eState.show))
			newPart();
		else if (mState.equals(eState.finish))
			finishTyping();
	}
	
	// splits alphabet array to parts of about nLettersDesired letters
	private void splitAlphabet(ArrayList<String> alphabet, ArrayList<ArrayList<String>> parts, int nLettersDesired)
	{
		// Example with 26 letters and 8 desired: 8 leaves 2 over but is skipped, 7 leaves 5 over,
		// which is more than its 3 rows, and 6 gives 4 rows and 2 over, so the parts hold 7, 7, 6
		// and 6 letters.
		parts.clear();
		int nLetters = alphabet.size();
		if (nLetters == 0)
			return;
		
		int lettersPerRow = nLetters;
		if (nLettersDesired < nLetters)
		{
			// Searches downward for a width that divides evenly or, below the desired size, leaves
			// no more leftover letters than there are rows, so that each row takes at most one
			// extra letter; i = 1 always divides, so the loop ends with a width.
			for (int i = nLettersDesired; i > 0; --i)
			{
				int rows = nLetters / i;
				int remains = nLetters % i;
				if (remains == 0)
				{
					lettersPerRow = i;
					break;
				}
				else if (rows >= remains)
				{
					if (i != nLettersDesired) // choose less letters per row
					{
						lettersPerRow = i;
						break;
					}
				}
			}					
		}
		int rows = nLetters / lettersPerRow;
		int remains = nLetters % lettersPerRow;
		
		int i = 0;
		
		for (int r = 0; r < rows; ++r)
		{
			parts.add(new ArrayList<String>());
			int l = 0;
			for (; i < nLetters && l < lettersPerRow; ++i, ++l)
				parts.get(r).add(alphabet.get(i));
			// Leftover letters go one per row, starting from the first row.
			if (remains > 0 && i < nLetters)
			{
				--remains;
				parts.get(r).add(alphabet.get(i));
				++i;
			}
		}
	}

	private void makeButtons()
	{
		// Buttons appear in random order; the click handler reads each button's tag, so order does
		// not matter.
		Utility.shuffle(mBtnIdxs);
		int letters = mAlphabet.size();
		if (letters == 0) 
			return;
		// Spreads the letters over the four rows, with the first rows taking one extra each; 26
		// letters give 7, 7, 6 and 6.
		int lettersPerRow = letters / ROWS;
		int remains = letters % ROWS;
		// One weighted LayoutParams is shared, so the buttons split each row's width equally.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
		int l = 0;
		for (int r = 0; r < ROWS; ++r)
		{
			int ctlId = btnIDs[r];
			LinearLayout ll = (LinearLayout)findViewById(ctlId);
			int rr = lettersPerRow;
			if (remains != 0)
			{
				--remains;
				++rr;
			}
			for (int l2 = 0; l < letters && l2 < rr; ++l, ++l2)
			{
				Button btn = new Button(this);
				btn.setText(mAlphabet.get(mBtnIdxs[l]));
				btn.setTag(mBtnIdxs[l]);
				btn.setOnClickListener(mOnClick);
				btn.setLayoutParams(lp);
				btn.setTextAppearance(this, android.R.style.TextAppearance_Large);
				ll.addView(btn);
			}
		}
	}

	private void shuffleButtons()
	{
		// Reassigns text and tags to the existing buttons; the buttons in all rows must number
		// exactly the alphabet size, as makeButtons builds them.
		Utility.shuffle(mBtnIdxs);
		int k = 0;
		for (int i = 0; i < ROWS; ++i)
		{
			int ctlId = btnIDs[i];
			LinearLayout ll = (LinearLayout)findViewById(ctlId);
			for (int j = 0; j < ll.getChildCount(); ++j)
			{
				Button btn = (Button)ll.getChildAt(j);
				btn.setText(mAlphabet.get(mBtnIdxs[k]));
				btn.setTag(mBtnIdxs[k]);
				++k;
			}
		}
	}

	// enable / disable letter buttons
	private void enableButtons(boolean enable)
	{
		for (int i = 0; i < ROWS; ++i)
		{
			int ctlId = btnIDs[i];
			LinearLayout ll = (LinearLayout)findViewById(ctlId);
			for (int j = 0; j < ll.getChildCount(); ++j)
			{
				View v = ll.getChildAt(j);
				v.setEnabled(enable);
			}
		}
	}
	
	// show current typing row
	private void showCurrentTyping()
	{
		String text = new String();
		for (String s : mInput)
			text += s;
		TextView tv = (TextView)findViewById(R.id.txt_view);
		tv.setText(text);
	}
	
	// make delayed call to runnable data
	private void delayedCall(Runnable runnable, int delay)
	{
		// Posted runnables are never removed, so each one checks mActivityIsRunning itself.
		Handler handler = new Handler();
		handler.postDelayed(runnable, delay);
	}

	// next part or finish if there're no parts
	private void newPart()
	{
		// Recurses when mCurrentLetter has passed the end of the part: the next part starts at its
		// first letter, or the game finishes after the last part.
		if (mCurrentPart >= mParts.size())
		{
			finishTyping();
		}
		else
		{  			
			List<String> part = mParts.get(mCurrentPart);

			if (mCurrentLetter >= part.size())
			{
				// nextpart
				mCurrentPart++;
				mCurrentLetter = 0;
				mInput.clear();
				newPart();
			}
			else
			{
				showCurrentTyping();
				playPart(0);
			}
		}
	}

	private void playPart(int startFrom)
	{
		mState = eState.show;
		List<String> part = mParts.get(mCurrentPart);
		// Collects part[startFrom..mCurrentLetter]; with mCurrentLetter 2 and startFrom 0 it plays
		// three letters.
		List<String> toPlay = new ArrayList<String>(mCurrentLetter + 1);
		for (int i = startFrom; i < mCurrentLetter + 1; ++i)
			toPlay.add(part.get(i));
		MediaPlayer.OnCompletionListener onend = new MediaPlayer.OnCompletionListener()
		{
			public void onCompletion(MediaPlayer mp)
			{
				// Clicks are accepted only once playback completes.
				mState = eState.quiz;
				enableButtons(true);
			}
		};
		lettersPlaybackInterface lpi = new lettersPlaybackInterface()
		{
			public int getNewPlaybackDelay(int lettersRemaining)
			{
				// Reports the same sDelay whatever the count of letters remaining.
				return sDelay;
			}
		};
		// Stops playback and disables the buttons first, so no click can land during playback.
		mPlayer.stop();
		enableButtons(false);
		playLetters(toPlay, onend, lpi, 0);
	}
	
	void finishTyping()
	{
		// Storing finish lets onResume show the message again after a pause.
		mState = eState.finish;
		showFinishMessage(R.string.StrAllLessonsFinishedMessage, 0);
	}
	
	/**
	 * Reads the persisted counts into a fresh object, needing only a Context.
	 */
	public static Statistics getStatistics(Context context)
	{
		Statistics statistics = new Statistics();
		loadState(context, statistics);
		return statistics;
	}

	private static final String TYPING_STATE = "abc.typing";
	
	private static void loadState(Context context, Statistics statistics)
	{
		SharedPreferences sp = context.getSharedPreferences(TYPING_STATE, Context.MODE_PRIVATE);
		statistics.load(sp);
	}
	
	private void saveState()
	{
		SharedPreferences.Editor ed = getSharedPreferences(TYPING_STATE, Context.MODE_PRIVATE).edit();
		mStatistics.save(ed);
		// commit writes synchronously, before onPause returns.
		ed.commit();
	}
}
