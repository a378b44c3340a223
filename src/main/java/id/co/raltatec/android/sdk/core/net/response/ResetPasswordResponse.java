/*
 * Holds the URL string from the JSON key "url" with the shared error fields; it is null if the key
 * is absent.
 */
package id.co.raltatec.android.sdk.core.net.response;

import com.google.gson.annotations.SerializedName;

public class ResetPasswordResponse extends MgBaseResponse {

	@SerializedName("url")
	private String mUrl;

	public void setUrl(String aUrl) {
		this.mUrl = aUrl;
	}

	public String getUrl() {
		return mUrl;
	}

	public ResetPasswordResponse(){}
}
