/*
 * Plays a voice clip from a local cache file, downloading it first through HttpRestClient when the
 * file is not there yet. Downloaded bytes are written to the cache path and then played through
 * the same play(File) path as a cached clip. Playback is asynchronous: play(File) resets the
 * shared MediaPlayer and calls prepareAsync, and onPrepared starts it. The optional VoiceButton is
 * disabled while loading, and its animation and play/pause look follow mStatus. stop reuses
 * onCompletion, which resets the player and clears the application's play flag.
 */
package com.torrotor.mobile.scj.view;

import android.content.Context;
import android.media.MediaPlayer;

import com.torrotor.mobile.scj.app.SCJApplication;
import com.torrotor.mobile.scj.http.HttpRestClient;
import com.torrotor.mobile.scj.utils.DataUtils;
import com.loopj.android.http.BinaryHttpResponseHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class AudioPlayer implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener,
		MediaPlayer.OnCompletionListener {

	/**
	 * Values for mStatus; BUFFERING is set only when a download starts.
	 */
	public class Status {
		public static final int STOP = 0;
		public static final int BUFFERING = 1;
		public static final int PLAYING = 2;
		public static final int PAUSE = 3;
	}

	private MediaPlayer mPlayer;
	private Context mContext;
	private VoiceButton mButton;
	private int mStatus;
	private String mVoicePath;

	public AudioPlayer(Context context) {
		this.mContext = context;
		init();
	}

	public AudioPlayer(Context context, VoiceButton button) {
		this.mContext = context;
		this.mButton = button;
		init();
	}

	private void init() {
		this.mPlayer = new MediaPlayer();
		this.mPlayer.setOnPreparedListener(this);
		this.mPlayer.setOnErrorListener(this);
		this.mPlayer.setOnCompletionListener(this);
	}

	/**
	 * url is a prefix and voice is appended to it. For example, voice "a1" requests url + "a1" and
	 * caches it as the cache directory + "a1.dat".
	 */
	public void play(String url, String voice) {
		if (mButton != null) {
			// Stays disabled until onFinish after a download, or until onPrepared for a cached
			// file.
			mButton.setEnabled(false);
		}

		mVoicePath = DataUtils.getCacheDirectory(mContext) + voice + ".dat";
		final File voiceFile = new File(mVoicePath);
		if (voiceFile.exists()) {
			play(voiceFile);
		} else {
			// The content-type pattern ".*" lets the handler accept a response of any type.
			HttpRestClient.getFile(url + voice, new BinaryHttpResponseHandler(new String[] { ".*" }) {

				@Override
				public void onSuccess(byte[] binaryData) {
					FileOutputStream fos = null;
					try {
						// This writes to the cache path chosen when the request started.
						File file = voiceFile;
						fos = new FileOutputStream(file);
						fos.write(binaryData);
						play(file);
					} catch (Exception e) {
						// Write or playback failures are only logged; onFinish still re-enables
						// the button.
						e.printStackTrace();
					} finally {
						if (fos != null) {
							try {
								fos.close();
							} catch (IOException e) {
							}
						}
					}
				}

				@Override
				public void onStart() {
					mStatus = Status.BUFFERING;
					if (mButton != null) {
						mButton.animStart();
					}
				}

				@Override
				public void onFinish() {
					if (mButton != null) {
						mButton.animEnd();
						mButton.setEnabled(true);
					}
				}

			});
		}
	}

	private void play(File file) {
		try {
			// reset returns the player to idle, so setDataSource is allowed even after an earlier
			// clip.
			mPlayer.reset();
			mPlayer.setDataSource(new FileInputStream(file.getAbsolutePath())
					.getFD());
			// Preparation finishes later; onPrepared starts playback, and onError handles failure.
			mPlayer.prepareAsync();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void pause() {
		mPlayer.pause();
		mStatus = Status.PAUSE;
		if (mButton != null) {
			mButton.setPause();
		}
	}

	public void restart() {
		mPlayer.start();
		mStatus = Status.PLAYING;
		if (mButton != null) {
			mButton.setPlay();
		}
	}

	public void stop() {
		// A stopped clip and a finished clip end in the same state.
		onCompletion(mPlayer);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		if (mButton != null) {
			mButton.animEnd();
		}
		mStatus = Status.STOP;
		mp.reset();
		((SCJApplication) mContext.getApplicationContext()).setPlay(false);
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		if (mButton != null) {
			mButton.animEnd();
		}
		// Returning false makes MediaPlayer also call onCompletion, which resets the player and
		// sets STOP.
		return false;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		if (mButton != null) {
			mButton.setEnabled(true);
			mButton.setIsPlay(true);
			mButton.animStart();
		}
		mStatus = Status.PLAYING;
		mp.start();
	}

	public int getStatus() {
		return mStatus;
	}

}
