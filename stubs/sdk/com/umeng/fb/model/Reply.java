// Stand-in for the Umeng feedback SDK's Reply (com.umeng.fb.model), written from the app's callers.
package com.umeng.fb.model;

/**
 * One message of a {@link Conversation}: type "user_reply" (only users write here), status
 * "not_sent" until a sync, then "sent"; created_at in ms since the epoch.
 */
public class Reply {

	public String content;
	public String type;
	public String status;
	public long created_at;

	Reply(String content, String type, String status, long createdAt) {
		this.content = content;
		this.type = type;
		this.status = status;
		this.created_at = createdAt;
	}
}
