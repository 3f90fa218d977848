// Stand-in for the Umeng update SDK's UmengUpdateListener (com.umeng.update), written from the app's callers.
package com.umeng.update;

/** Receives the result of {@link UmengUpdateAgent#update}. */
public interface UmengUpdateListener {

	void onUpdateReturned(int updateStatus, UpdateResponse updateInfo);
}
