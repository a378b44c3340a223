/*
 * Gson wrapper for the achievements array of a reply; the list is stored and returned by
 * reference, so changes made through getAchievements show in this object.
 */
package id.co.raltatec.android.sdk.core.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SAchievementList {
	@SerializedName("achievements")
	private List<SAchievement> mAchievements;

	public SAchievementList(List<SAchievement> achievements) {
		this.mAchievements = achievements;
	}

	public List<SAchievement> getAchievements() {
		return mAchievements;
	}

	public void setAchievements(List<SAchievement> achievements) {
		this.mAchievements = achievements;
	}

}
