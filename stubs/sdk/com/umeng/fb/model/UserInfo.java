// Stand-in for the Umeng feedback SDK's UserInfo (com.umeng.fb.model), written from the app's callers.
package com.umeng.fb.model;

import java.util.Map;

/** The feedback user's contact details, e.g. "phone". */
public class UserInfo {

	private Map<String, String> mContact;

	public Map<String, String> getContact() {
		return mContact;
	}

	public void setContact(Map<String, String> contact) {
		mContact = contact;
	}
}
