// Stand-in for the iFlytek speech SDK's PcmPlayer (com.iflytek.record), written from the app's callers.
package com.iflytek.record;

/** Plays synthesized speech; only its states are used. */
public class PcmPlayer {

	public enum PLAY_STATE {
		IDLE, PLAYING
	}
}
