/*
 * Gson wrapper around a game_settings array. The list constructor keeps the caller's list by
 * reference, while the single-setting constructor wraps its argument in a fresh one-element
 * ArrayList, even when that argument is null.
 */
package id.co.raltatec.android.sdk.core.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class SListGameSetting {

	@SerializedName("game_settings")
	private List<SGameSetting> mGameSettings;

	public SListGameSetting(List<SGameSetting> gameSettings) {
		this.mGameSettings = gameSettings;
	}

	public SListGameSetting(SGameSetting gameSetting) {
		List<SGameSetting> gameSettings = new ArrayList<SGameSetting>();
		gameSettings.add(gameSetting);
		this.mGameSettings = gameSettings;
	}

	public List<SGameSetting> getGameSettings() {
		return mGameSettings;
	}

	public void setGameSettings(List<SGameSetting> gameSettings) {
		this.mGameSettings = gameSettings;
	}

}
