// Stand-in for the Umeng feedback SDK's Conversation (com.umeng.fb.model), written from the app's callers.
package com.umeng.fb.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.umeng.fb.SyncListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The feedback conversation, kept on the device in SharedPreferences. A sync marks the user's
 * unsent replies as sent; no developer reply ever arrives.
 */
public class Conversation {

	private final SharedPreferences mPrefs;
	private final List<Reply> mReplies = new ArrayList<Reply>();

	public Conversation(Context context) {
		mPrefs = context.getSharedPreferences("umeng_feedback", Context.MODE_PRIVATE);
		try {
			JSONArray array = new JSONArray(mPrefs.getString("replies", "[]"));
			for (int i = 0; i < array.length(); i++) {
				JSONObject o = array.getJSONObject(i);
				mReplies.add(new Reply(o.getString("content"), o.getString("type"), o.getString("status"), o.getLong("created_at")));
			}
		} catch (JSONException e) {
			// Only this class writes the value, so it always parses.
		}
	}

	/** A copy of the replies, oldest first. */
	public List<Reply> getReplyList() {
		return new ArrayList<Reply>(mReplies);
	}

	public void addUserReply(String content) {
		mReplies.add(new Reply(content, "user_reply", "not_sent", System.currentTimeMillis()));
		save();
	}

	/** Hands the listener no developer replies, then the replies this sync sent. */
	public void sync(SyncListener listener) {
		List<Reply> sent = new ArrayList<Reply>();
		for (Reply reply : mReplies) {
			if (reply.status.equals("not_sent")) {
				reply.status = "sent";
				sent.add(reply);
			}
		}
		save();
		// Both callbacks run before sync returns, and nothing is uploaded; the SDK talks to its
		// server in the background and calls back later.
		listener.onReceiveDevReply(new ArrayList<Reply>());
		listener.onSendUserReply(sent);
	}

	private void save() {
		JSONArray array = new JSONArray();
		try {
			for (Reply reply : mReplies) {
				array.put(new JSONObject().put("content", reply.content).put("type", reply.type)
						.put("status", reply.status).put("created_at", reply.created_at));
			}
		} catch (JSONException e) {
			// put only throws for non-finite numbers, and there are none.
		}
		mPrefs.edit().putString("replies", array.toString()).commit();
	}
}
