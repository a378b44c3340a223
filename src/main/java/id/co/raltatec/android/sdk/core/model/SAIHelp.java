/*
 * Gson-mapped holder for the app_id, app_key, domain and status fields of a server reply, with
 * plain getters and setters and no validation. Status is a primitive int, so a reply that omits it
 * reads as 0.
 */
package id.co.raltatec.android.sdk.core.model;

import com.google.gson.annotations.SerializedName;

public class SAIHelp {
	@SerializedName("app_id")
	private String mAppId;
	@SerializedName("app_key")
	private String mAppKey;
	@SerializedName("domain")
	private String mDomain;
	@SerializedName("status")
	private int mStatus;

	public String getAppId() {
		return mAppId;
	}

	public void setAppId(String appId) {
		this.mAppId = appId;
	}

	public String getAppKey() {
		return mAppKey;
	}

	public void setAppKey(String appKey) {
		this.mAppKey = appKey;
	}

	public String getDomain() {
		return mDomain;
	}

	public void setDomain(String domain) {
		this.mDomain = domain;
	}

	public int getStatus() {
		return mStatus;
	}

	public void setStatus(int status) {
		this.mStatus = status;
	}
}
