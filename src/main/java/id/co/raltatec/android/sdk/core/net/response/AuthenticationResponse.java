/*
 * Carries the member object returned by an authentication call, read from the JSON key "member",
 * alongside the shared error fields.
 */
package id.co.raltatec.android.sdk.core.net.response;

import com.google.gson.annotations.SerializedName;

import id.co.raltatec.android.sdk.core.model.SMember;

public class AuthenticationResponse extends MgBaseResponse {
	@SerializedName("member")
	private SMember mMember;
	
	public void setMember(SMember aMember) {
		mMember = aMember;
	}
	public SMember getMember() {
		return mMember;
	}
	
	public AuthenticationResponse() {
		
	}
}
