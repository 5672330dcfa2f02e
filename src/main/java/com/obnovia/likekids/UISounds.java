package com.obnovia.likekids;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;

/**
 * Answer sounds made by ToneGenerator, so they need no files: a short high tone for a right
 * answer, a longer low one for a wrong answer.
 */
public class UISounds {
	private static ToneGenerator s_tones;

	public static void initialize(Context ctx)
	{
		if(null == s_tones)
			s_tones = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);
	}

	public static void playGood()
	{
		s_tones.startTone(ToneGenerator.TONE_PROP_ACK, 300);
	}

	public static void playBad()
	{
		s_tones.startTone(ToneGenerator.TONE_SUP_ERROR, 500);
	}
}
