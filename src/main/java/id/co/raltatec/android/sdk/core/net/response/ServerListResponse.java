/*
 * Splits a server list reply into the last used server, the recommended one and the others, each
 * read by Gson from its own key; a missing key makes its getter return null.
 */
package id.co.raltatec.android.sdk.core.net.response;

import com.google.gson.annotations.SerializedName;

import id.co.raltatec.android.sdk.core.model.SGameServer;

import java.util.List;

public class ServerListResponse extends MgBaseResponse {

	@SerializedName("last_used")
	private SGameServer mLastUsed;

	@SerializedName("recommended")
	private SGameServer mRecommended;

	@SerializedName("others")
	private List<SGameServer> mOthers;

	public SGameServer getLastUsed() {
		return mLastUsed;
	}

	public SGameServer getRecommended() {
		return mRecommended;
	}

	public List<SGameServer> getOthers() {
		return mOthers;
	}
}
