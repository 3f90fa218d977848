// Stand-in for the error object of the AMap location SDK (what AMapLocation.getAMapException() returns), written from the app's callers.
package com.amap.api.location;

/** The error of an {@link AMapLocation}: code 0 for a fix, non-zero otherwise. */
public class AMapException extends Exception {

	private final int mErrorCode;

	AMapException(int errorCode) {
		mErrorCode = errorCode;
	}

	public int getErrorCode() {
		return mErrorCode;
	}
}
