// Stand-in for ShareSDK's PlatformDb (cn.sharesdk.framework), written from the app's callers.
package cn.sharesdk.framework;

/** The account data of a platform: token, user id and user name, as they were put. */
public class PlatformDb {

	private String mToken;
	private String mUserId;
	private String mUserName;

	public String getToken() {
		return mToken;
	}

	public void putToken(String token) {
		mToken = token;
	}

	public String getUserId() {
		return mUserId;
	}

	public void putUserId(String userId) {
		mUserId = userId;
	}

	/**
	 * Always null in this stub, as nothing sets it; ShareSDK fills it in when an account is
	 * authorised.
	 */
	public String getUserName() {
		return mUserName;
	}
}
