/*
 * Shared base of the response classes shown, holding the error flag, an additional error code and
 * a message that Gson fills from the JSON keys given.
 */
package id.co.raltatec.android.sdk.core.net.response;

import com.google.gson.annotations.SerializedName;

public class MgBaseResponse {

	@SerializedName("error")
	private int mError;
	
	@SerializedName("additional_error_code")
	private int mErrorCode;
	

	@SerializedName("message")
	private String mMessage;

	public void setError(int error) {
		mError = error;
	}
	
	/**
	 * The String overloads parse with Integer.valueOf, so "5" stores 5 while non-numeric or null
	 * text throws NumberFormatException.
	 */
	public void setError(String strError) {
		mError = Integer.valueOf(strError);
	}

	public int getError() {
		return mError;
	}

	public void setErrorCode(int errorCode) {
		mErrorCode = errorCode;
	}
	
	public void setErrorCode(String strErrorCode) {
		mErrorCode = Integer.valueOf(strErrorCode);
	}

	public int getErrorCode() {
		return mErrorCode;
	}

	public void setMessage(String message) {
		mMessage = message;
	}

	public String getMessage() {
		return mMessage;
	}

}
