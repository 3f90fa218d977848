/*
 * A circular progress view that streams audio from a URL and uses play or pause icons as its
 * background. When the clip is prepared, its duration becomes the progress maximum for
 * CircleProgress's engine, so the arc fills as playback runs. pause and restart suspend and resume
 * the player and the arc together, and mStatus mirrors the state. destroy releases the player and
 * must be the last call.
 */
package com.torrotor.mobile.scj.view;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;

import com.torrotor.mobile.scj.R;

import java.io.IOException;

public class AudioProcessButton extends CircleProgress implements
		MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener {

	public class Status {
		public static final int STOP = 0;
		public static final int PLAYING = 1;
		public static final int PAUSE = 2;
	}

	private MediaPlayer mPlayer;
	private int mStatus;

	public AudioProcessButton(Context context) {
		super(context);
		init();
	}

	public AudioProcessButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		mPlayer = new MediaPlayer();
		mPlayer.setOnPreparedListener(this);
		mPlayer.setOnErrorListener(this);
		mPlayer.setOnCompletionListener(this);
		setBackgroundResource(R.drawable.ic_play_gray);
	}

	/**
	 * The URL is handed straight to MediaPlayer, with no caching. Any setup failure reverts to the
	 * play icon and STOP.
	 */
	public void play(String url) {
		try {
			mPlayer.reset();
			mPlayer.setDataSource(url);
			mPlayer.prepareAsync();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			setBackgroundResource(R.drawable.ic_play_gray);
			mStatus = Status.STOP;
		} catch (IllegalStateException e) {
			e.printStackTrace();
			setBackgroundResource(R.drawable.ic_play_gray);
			mStatus = Status.STOP;
		} catch (IOException e) {
			e.printStackTrace();
			setBackgroundResource(R.drawable.ic_play_gray);
			mStatus = Status.STOP;
		}
	}

	public void pause() {
		mPlayer.pause();
		// Removing pending ticks keeps the arc in step with the paused audio.
		pauseProcess();
		setBackgroundResource(R.drawable.ic_play_gray);
		mStatus = Status.PAUSE;
	}

	public void restart() {
		mPlayer.start();
		// Ticks resume from the arc's current value.
		restartProcess();
		setBackgroundResource(R.drawable.ic_pause_gray);
		mStatus = Status.PLAYING;
	}

	public void stop() {
		onCompletion(mPlayer);
	}

	public int getStatus() {
		return mStatus;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		mp.reset();
		setBackgroundResource(R.drawable.ic_play_gray);
		mStatus = Status.STOP;
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		stopProcess();
		setBackgroundResource(R.drawable.ic_play_gray);
		mStatus = Status.STOP;
		// Returning false makes MediaPlayer also call onCompletion.
		return false;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// The duration in milliseconds becomes the arc's maximum value.
		startProcess(mp.getDuration());
		setBackgroundResource(R.drawable.ic_pause_gray);
		mStatus = Status.PLAYING;
		mp.start();
	}

	public void destroy() {
		stop();
		// After release, mPlayer is null, so any later call to this button throws.
		mPlayer.release();
		mPlayer = null;
	}
}
