// Stand-in for the WeChat SDK's BaseResp (com.tencent.mm.sdk.modelbase), written from the app's callers.
package com.tencent.mm.sdk.modelbase;

/** The WeChat client's answer to a request: its type (5 for a payment) and error code. */
public abstract class BaseResp {

	/** Error codes; other failures are -1 (general), -3 (send failed), -4 (denied), -5 (unsupported). */
	public interface ErrCode {
		int ERR_OK = 0;
		int ERR_USER_CANCEL = -2;
	}

	/**
	 * Only errCode here; the SDK adds errStr.
	 */
	public int errCode;

	public abstract int getType();
}
