/*
 * Gson wrapper for a leaderboards array. The list is kept by reference, so callers share it with
 * this object and may see null when the key is absent.
 */
package id.co.raltatec.android.sdk.core.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SLeaderboardList {
	@SerializedName("leaderboards")
	private List<SLeaderboard> mLeaderboards;

	public SLeaderboardList(List<SLeaderboard> leaderboards) {
		this.mLeaderboards = leaderboards;
	}

	public List<SLeaderboard> getLeaderboards() {
		return mLeaderboards;
	}

	public void setLeaderboards(List<SLeaderboard> leaderboards) {
		this.mLeaderboards = leaderboards;
	}

}
