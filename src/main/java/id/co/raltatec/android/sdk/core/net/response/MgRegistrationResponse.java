/*
 * Carries the member object returned by registration under the JSON key "member", next to the
 * shared error fields.
 */
package id.co.raltatec.android.sdk.core.net.response;

import com.google.gson.annotations.SerializedName;

import id.co.raltatec.android.sdk.core.model.SMember;

public class MgRegistrationResponse extends MgBaseResponse{

	@SerializedName("member")
	private SMember mMember;
	
	public void setMember(SMember aMember){
		mMember = aMember;
	}
	public SMember getMember(){
		return mMember;
	}
}
