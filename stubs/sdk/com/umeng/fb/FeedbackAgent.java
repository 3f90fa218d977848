// Stand-in for the Umeng feedback SDK's FeedbackAgent (com.umeng.fb), written from the app's callers.
package com.umeng.fb;

import android.content.Context;

import com.umeng.fb.model.Conversation;
import com.umeng.fb.model.UserInfo;

/** Entry point of the feedback: the conversation kept on the device and the user's contact info. */
public class FeedbackAgent {

	private final Context mContext;
	private UserInfo mUserInfo;

	public FeedbackAgent(Context context) {
		mContext = context;
	}

	public UserInfo getUserInfo() {
		return mUserInfo;
	}

	public void setUserInfo(UserInfo userInfo) {
		// Held in memory only; the SDK saves it to storage.
		mUserInfo = userInfo;
	}

	public Conversation getDefaultConversation() {
		return new Conversation(mContext);
	}
}
