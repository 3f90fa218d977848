// Stand-in for the iFlytek speech SDK's SynthesizerPlayerListener (com.iflytek.speech), written from the app's callers.
package com.iflytek.speech;

/** Follows the playing of a text given to {@link SynthesizerPlayer#playText}. */
public interface SynthesizerPlayerListener {

	void onPlayBegin();

	void onPlayPaused();

	void onPlayResumed();

	void onPlayPercent(int percent, int beginPos, int endPos);

	void onBufferPercent(int percent, int beginPos, int endPos);

	/** Playing ended; error is null when the whole text was played. */
	void onEnd(SpeechError error);
}
