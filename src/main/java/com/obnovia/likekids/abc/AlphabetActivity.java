/*
 * Base activity for alphabet lessons. onCreate loads the letter list, one per line, from an asset
 * file into mAlphabet. A letter's index in that list names its sound file, "abc/NNNNN.ogg".
 * playLetters plays a list of letters one after another through mPlayer, with a delay per letter,
 * then calls an end listener. onCreate must have run before playback, since every sound lookup
 * reads mAlphabet. showFinishMessage ends the lesson with RESULT_OK or RESULT_CANCELED.
 */
package com.obnovia.likekids.abc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Bundle;

import com.obnovia.likekids.AudioPlayer;
import com.obnovia.likekids.R;
import com.obnovia.likekids.UISounds;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class AlphabetActivity extends Activity {
	public static final String ABC_LETTERS_FILE = "abc/letters.txt.utf8";
	protected ArrayList<String> mAlphabet = new ArrayList<String>();
	protected AudioPlayer mPlayer = new AudioPlayer();

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		UISounds.initialize(this);
		loadAlphabet();
	}
	
	/**
	 * Each line's letter is followed by its lowercase form, then a newline after every n_per_line
	 * letters and a space otherwise. With n_per_line 2 and letters A, B, C the result is "Aa
	 * Bb\nCc ". Because ++i starts at 1, a value of 0 or less never adds a newline. On IOException
	 * the text built so far is returned.
	 */
	public static String getAlphabet(Context context, int n_per_line)
	{
		StringBuilder sb = new StringBuilder();
		try
		{
			InputStream alphabetStream = context.getAssets().open(ABC_LETTERS_FILE);
			BufferedReader in = new BufferedReader(new InputStreamReader(alphabetStream));
			String letter;
			for(int i = 0; null != (letter = in.readLine()); )
			{
				sb.append(letter);
				sb.append(letter.toLowerCase());
				if(n_per_line == ++i)
				{
					i = 0;
					sb.append('\n');
				}else
					sb.append(' ');
			}
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return sb.toString();
	}

	/**
	 * Clears the list first, so reloading never duplicates letters, and stops at 500 entries.
	 */
	protected void loadAlphabet()
	{
		try {
			mAlphabet.clear();
			InputStream alphabetStream = getAssets().open(ABC_LETTERS_FILE);
			BufferedReader in = new BufferedReader(new InputStreamReader(alphabetStream));
			String letter;
			while(null != (letter = in.readLine()) && mAlphabet.size() < 500) {
				mAlphabet.add(letter);
			}
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		} 
	}

	/**
	 * Asked before each sound for the delay handed to playSound, given how many letters are still
	 * queued after the current one.
	 */
	public static interface lettersPlaybackInterface
	{
		public int getNewPlaybackDelay(int letters_left);
	}

	
	protected String getString(List<String> set)
	{
		StringBuilder b = new StringBuilder();
		 for(String s: set) b.append(s);
		 return b.toString();
	}

	/**
	 * Player drives itself. Its constructor copies the letters from index first onward, with a
	 * negative first read as 0, and starts the first sound. Each onCompletion call then plays the
	 * next one. onend finally receives a null MediaPlayer.
	 */
	protected void playLetters(List<String> letters, MediaPlayer.OnCompletionListener onend, final lettersPlaybackInterface pI, int first) {
		class Player implements MediaPlayer.OnCompletionListener
		{
			List<String> mSet;

			private String getSndName(String letter) {
				int i = mAlphabet.indexOf(letter);
				// For example, a letter at index 7 maps to "00007.ogg". A letter not in mAlphabet
				// gives null and is skipped.
				return -1 == i ? null : String.format("%05d.ogg", i);
			}
			
			public Player(List<String> letters, lettersPlaybackInterface lpi, MediaPlayer.OnCompletionListener onend, int first){  
				mSet = new ArrayList<String>(letters.size()); 
				if(first <= 0) first = 0;
				for(int i = first; i < letters.size(); ++i)
					mSet.add(letters.get(i));
				playNext();
			}

			private String getSndPath(String letter)
			{
				String s = getSndName(letter);
				return null == s ? null : new File("abc/", s).toString();
			}
			private void playNext()
			{
				if(0 == mSet.size())
					onEnd();
				else
				{
					String file = getSndPath(mSet.remove(0));
					// Unknown letters and assets that fail to open fall through to the next letter
					// by recursion. A list of only unknown letters therefore reaches onEnd inside
					// the constructor call.
					if(null == file)
						playNext();
					else
						try {
							AssetFileDescriptor fd = getAssets().openFd(file);
							// 1000 is the delay passed to playSound when no
							// lettersPlaybackInterface is given.
							int delay = 1000;
							if(null != pI)
								delay = pI.getNewPlaybackDelay(mSet.size());
							mPlayer.playSound(fd, this, delay);
						} catch (IOException e) {
							e.printStackTrace();
							playNext();
						}
				}
			}

			private void onEnd()
			{
				if(null != onend)
					onend.onCompletion(null);
			}

			@Override
			public void onCompletion(MediaPlayer mediaPlayer) {
				playNext();
			} 
		}//~class

		// The instance is not kept in a field; playback starts inside its constructor.
		new Player(letters, pI, onend, first);
	}

	/**
	 * letter is an index into mAlphabet; an index out of range throws IndexOutOfBoundsException.
	 */
	protected void playLetter(int letter)
	{
		List<String> part = new ArrayList<String>(1);
		part.add(mAlphabet.get(letter));
		playLetters(part, null, null, 0);
	}

	/**
	 * The dialog cannot be cancelled, so the user must pick a button. "Back" finishes with
	 * RESULT_CANCELED. positiveString is only tested for non-zero; the positive button text is
	 * always R.string.NextLesson, and it finishes with RESULT_OK.
	 */
	protected void showFinishMessage(int messageString, int positiveString)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(getString(R.string.StrLessonFinishedTitle));
		builder.setMessage(getString(messageString))
		.setCancelable(false)
		.setNegativeButton(getString(R.string.BtnBacktoMainMenu),
				new DialogInterface.OnClickListener() {
			public void onClick(
					DialogInterface dialog,
					int id
					) 
			{
				setResult(RESULT_CANCELED, new Intent());
				finish();
			}
		});
		if(0 != positiveString)
			builder.setPositiveButton(getString(R.string.NextLesson), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					setResult(RESULT_OK, new Intent());
					finish();
				}
			});
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}
}
