// Stand-in for the iFlytek speech SDK's RecognizerDialogListener (com.iflytek.ui), written from the app's callers.
package com.iflytek.ui;

import com.iflytek.speech.RecognizerResult;
import com.iflytek.speech.SpeechError;

import java.util.ArrayList;

/** Receives what a {@link RecognizerDialog} heard, then its end. */
public interface RecognizerDialogListener {

	void onResults(ArrayList<RecognizerResult> results, boolean isLast);

	/** Recognition ended; error is null when it ended normally. */
	void onEnd(SpeechError error);
}
