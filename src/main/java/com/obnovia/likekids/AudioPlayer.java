package com.obnovia.likekids;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

/**
 * Plays one sound at a time. A new sound or stop() ends the one playing and drops the call that
 * was pending after it.
 */
public class AudioPlayer {
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private MediaPlayer mMediaPlayer;
	private Runnable mPending;

	/**
	 * Plays the sound at fd, then calls listener delay ms after it ends. The descriptor is closed
	 * here.
	 */
	public void playSound(AssetFileDescriptor fd, final MediaPlayer.OnCompletionListener listener, final int delay) throws IOException
	{
		stop();
		mMediaPlayer = new MediaPlayer();
		try
		{
			mMediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
			mMediaPlayer.prepare();
		} finally
		{
			fd.close();
		}
		mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(final MediaPlayer mp) {
				stop();
				mPending = new Runnable() {
					@Override
					public void run() {
						mPending = null;
						if(null != listener)
							listener.onCompletion(mp);
					}
				};
				mHandler.postDelayed(mPending, delay);
			}
		});
		mMediaPlayer.start();
	}

	public void stop()
	{
		if(null != mPending)
		{
			mHandler.removeCallbacks(mPending);
			mPending = null;
		}
		if(null != mMediaPlayer)
		{
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
	}
}
