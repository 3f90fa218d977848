// Stand-in for the iFlytek speech SDK's SynthesizerPlayer (com.iflytek.speech), written from the app's callers.
package com.iflytek.speech;

import android.content.Context;

import com.iflytek.record.PcmPlayer;

/**
 * Text to speech. This device has no synthesizer: nothing is ever played, and
 * {@link #playText} ends at once with an error.
 */
public class SynthesizerPlayer {

	public static SynthesizerPlayer createSynthesizerPlayer(Context context, String params) {
		return new SynthesizerPlayer();
	}

	public void setVolume(int volume) {
	}

	/**
	 * Always IDLE here; the SDK reports the player's actual state.
	 */
	public PcmPlayer.PLAY_STATE getState() {
		return PcmPlayer.PLAY_STATE.IDLE;
	}

	public void playText(String text, String params, SynthesizerPlayerListener listener) {
		listener.onEnd(new SpeechError());
	}

	public void pause() {
	}

	public void destory() {
	}
}
