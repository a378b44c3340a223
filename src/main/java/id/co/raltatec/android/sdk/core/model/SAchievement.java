/*
 * Immutable pair of achievement id and integer value, mapped by Gson to achievement_id and value;
 * once built, neither field has a setter.
 */
package id.co.raltatec.android.sdk.core.model;

import com.google.gson.annotations.SerializedName;

public class SAchievement {
	@SerializedName("achievement_id")
	private String mAchievementId;
	@SerializedName("value")
	private int mValue;

	public SAchievement(String achievementId, int value) {
		this.mAchievementId = achievementId;
		this.mValue = value;
	}

	public String getAchievementId() {
		return mAchievementId;
	}

	public int getValue() {
		return mValue;
	}

}
