/*
 * Carries the install object read from the JSON key "install" with the shared error fields; it is
 * null when the key is absent.
 */
package id.co.raltatec.android.sdk.core.net.response;

import com.google.gson.annotations.SerializedName;

import id.co.raltatec.android.sdk.core.model.SInstall;

public class InstallResponse extends MgBaseResponse {
	@SerializedName("install")
	private SInstall mInstall;

	public SInstall getInstall() {
		return mInstall;
	}
	public void setInstall(SInstall install) {
		mInstall = install;
	}
	
	public InstallResponse(){
		
	}
	
}
