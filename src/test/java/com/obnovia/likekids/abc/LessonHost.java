/*
 * Hooks Robolectric's media shadows so lesson tests can see which letters were played. The
 * constructor maps each letter asset's start offset to its line in the letters file. It then
 * installs a descriptor transform that logs that index for every data source set, and gives every
 * source a SOUND_MS duration so completions fire on looper time. Tests advance that time with idle
 * and read tones, played and playedLetters.
 */
package com.obnovia.likekids.abc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToneGenerator;
import org.robolectric.shadows.util.DataSource;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The host's part in the lesson tests: each sound lasts SOUND_MS, and every letter sound handed
 * to MediaPlayer is recorded by its line index in the alphabet.
 */
class LessonHost {
	static final int SOUND_MS = 300;
	final List<String> letters = new ArrayList<>();
	final List<Integer> played = new ArrayList<>();
	private final Map<Long, Integer> mIndexByOffset = new HashMap<>();

	LessonHost() throws IOException {
		AssetManager assets = RuntimeEnvironment.getApplication().getAssets();
		BufferedReader in = new BufferedReader(new InputStreamReader(assets.open(AlphabetActivity.ABC_LETTERS_FILE), StandardCharsets.UTF_8));
		for (String letter; null != (letter = in.readLine()); letters.add(letter)) {
			try (AssetFileDescriptor fd = assets.openFd(String.format("abc/%05d.ogg", letters.size()))) {
				mIndexByOffset.put(fd.getStartOffset(), letters.size());
			}
		}
		// Runs whenever a player takes a descriptor; the start offset finds the letter index, so
		// every letter asset needs its own offset.
		DataSource.setFileDescriptorTransform((fd, offset) -> {
			played.add(mIndexByOffset.get(offset));
			return "asset at " + offset;
		});
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(SOUND_MS, 0));
	}

	/** The letters played from position from on. */
	List<String> playedLetters(int from) {
		List<String> result = new ArrayList<>();
		for (int i : played.subList(from, played.size()))
			result.add(letters.get(i));
		return result;
	}

	static void idle(long ms) {
		// Runs every main-looper task due within ms, including AudioPlayer's delayed completion
		// callbacks.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** How many answer tones of this type were played. */
	static int tones(int type) {
		int n = 0;
		for (ShadowToneGenerator.Tone tone : ShadowToneGenerator.getPlayedTones())
			if (type == tone.type())
				++n;
		return n;
	}

	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}
}
