// Stand-in for the iFlytek speech SDK's RecognizerDialog (com.iflytek.ui), written from the app's callers.
package com.iflytek.ui;

import android.content.Context;

import com.iflytek.speech.SpeechError;

/**
 * Speech recognition with its dialog. This device has no recognizer: {@link #show()} hears
 * nothing and reports the end with an error to the listener.
 */
public class RecognizerDialog {

	private RecognizerDialogListener mListener;

	public RecognizerDialog(Context context, String params) {
	}

	/**
	 * Ignored here; the SDK uses it to choose the engine and grammar.
	 */
	public void setEngine(String engine, String params, String grammar) {
	}

	public void setListener(RecognizerDialogListener listener) {
		mListener = listener;
	}

	public void show() {
		mListener.onEnd(new SpeechError());
	}

	public void dismiss() {
	}

	public void destory() {
	}
}
