// Stand-in for the Umeng feedback SDK's SyncListener (com.umeng.fb), written from the app's callers.
package com.umeng.fb;

import com.umeng.fb.model.Reply;

import java.util.List;

/** Receives the outcome of {@link com.umeng.fb.model.Conversation#sync(SyncListener)}. */
public interface SyncListener {

	void onReceiveDevReply(List<Reply> replies);

	void onSendUserReply(List<Reply> replies);
}
