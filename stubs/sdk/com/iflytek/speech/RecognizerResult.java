// Stand-in for the iFlytek speech SDK's RecognizerResult (com.iflytek.speech), written from the app's callers.
package com.iflytek.speech;

/** A piece of recognized text. */
public class RecognizerResult {

	public String text;
}
