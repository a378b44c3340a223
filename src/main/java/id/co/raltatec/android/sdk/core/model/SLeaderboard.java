/*
 * Read-only pairing of a leaderboard id and title, mapped by Gson to leaderboard_id and title; the
 * values are fixed by the constructor or by deserialization.
 */
package id.co.raltatec.android.sdk.core.model;

import com.google.gson.annotations.SerializedName;

public class SLeaderboard {
	@SerializedName("leaderboard_id")
	private String mLeaderboardId;
	@SerializedName("title")
	private String mTitle;

	public SLeaderboard(String leaderboardId, String title) {
		this.mLeaderboardId = leaderboardId;
		this.mTitle = title;
	}

	public String getLeaderboardId() {
		return mLeaderboardId;
	}

	public String getTitle() {
		return mTitle;
	}

}
