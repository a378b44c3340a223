/*
 * Gson fills phone and message from the JSON that an action link carries; both stay null when
 * their keys are missing.
 */
package id.co.raltatec.android.sdk.core.model;

import com.google.gson.annotations.SerializedName;

/**
 * What a web page asks for through an "mg_message:" link: a text message to a phone number.
 */
public class SWebviewAction {

	@SerializedName("phone")
	private String mPhone;

	@SerializedName("message")
	private String mMessage;

	public String getPhone() {
		return mPhone;
	}

	public String getMessage() {
		return mMessage;
	}
}
