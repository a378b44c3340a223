/*
 * Wraps the update information object read from the JSON key "info", next to the shared error
 * fields; it stays null if the key is missing.
 */
package id.co.raltatec.android.sdk.core.net.response;

import com.google.gson.annotations.SerializedName;

import id.co.raltatec.android.sdk.core.model.SUpdateInformation;

public class ClientUpdateCheckResponse extends MgBaseResponse{

	@SerializedName("info")
	private SUpdateInformation mUpdateInfo;
	
	public SUpdateInformation getInfo(){
		return mUpdateInfo;
	}
	
	public void setInfo(SUpdateInformation aUpdateInfo){
		mUpdateInfo = aUpdateInfo;
	}
	
	
}
