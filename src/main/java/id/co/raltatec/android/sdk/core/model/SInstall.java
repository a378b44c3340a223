/*
 * Gson holder for an install id and its is_valid flag. The flag stays an int, so isValid returns
 * the raw number and callers decide which values mean valid.
 */
package id.co.raltatec.android.sdk.core.model;

import com.google.gson.annotations.SerializedName;

public class SInstall {
	@SerializedName("install_id")
	private String mInstallId;
	@SerializedName("is_valid")
	private int mIsValid;

	public SInstall(String installId, int isValid) {
		this.mInstallId = installId;
		this.mIsValid = isValid;
	}

	public String getInstallId() {
		return mInstallId;
	}

	public void setInstallId(String installId) {
		this.mInstallId = installId;
	}

	public int isValid() {
		return mIsValid;
	}

	public void setIsValid(int isValid) {
		this.mIsValid = isValid;
	}
}
