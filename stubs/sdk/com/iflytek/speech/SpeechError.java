// Stand-in for the iFlytek speech SDK's SpeechError (com.iflytek.speech), written from the app's callers.
package com.iflytek.speech;

/** Why recognition or synthesis ended; here always that this device has no speech engine. */
public class SpeechError {
}
