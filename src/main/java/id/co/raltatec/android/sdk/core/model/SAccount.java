/*
 * Account record that Gson fills from JSON keys such as username, token and ts, and that Android
 * can pass between components as a Parcelable. The Parcel constructor and writeToParcel must keep
 * the same layout: a four-string array, then the timestamp, then a two-boolean array. CREATOR lets
 * Parcel readers rebuild instances through that constructor.
 */
package id.co.raltatec.android.sdk.core.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class SAccount implements Parcelable {

	@SerializedName("username")
	private String mUsername;
	@SerializedName("token")
	private String mToken;
	@SerializedName("game_name")
	private String mGameName;
	@SerializedName("ts")
	private long mTimestamp;
	@SerializedName("temp")
	private boolean mTempAccount;
	@SerializedName("play_now")
	private boolean mPlayNowAccount;
	// default platform
	@SerializedName("login_source")
	private String mLoginSource;

	/**
	 * Takes every field explicitly; a null loginSource is kept as null and only replaced by
	 * "platform" when read.
	 */
	public SAccount(String username, String token, String gameName,
			long timestamp, boolean tempAccount, boolean playNowAccount, String loginSource) {
		super();
		mUsername = username;
		mToken = token;
		mGameName = gameName;
		mTimestamp = timestamp;
		mTempAccount = tempAccount;
		mPlayNowAccount = playNowAccount;
		mLoginSource = loginSource;
	}

	public String getUsername() {
		return mUsername;
	}

	public void setUsername(String username) {
		this.mUsername = username;
	}

	public String getToken() {
		return mToken;
	}

	public void setToken(String token) {
		this.mToken = token;
	}

	public String getGameName() {
		return mGameName;
	}

	public void setGameName(String gameName) {
		this.mGameName = gameName;
	}

	public long getTimestamp() {
		return mTimestamp;
	}

	public void setTimestamp(long timestamp) {
		this.mTimestamp = timestamp;
	}

	public boolean isTempAccount() {
		return mTempAccount;
	}

	public void setTempAccount(boolean tempAccount) {
		this.mTempAccount = tempAccount;
	}

	public boolean isPlayNowAccount() {
		return mPlayNowAccount;
	}

	public void setPlayNowAccount(boolean playNowAccount) {
		this.mPlayNowAccount = playNowAccount;
	}

	public String getLoginSource() {
		// Null, whether from a JSON reply without login_source or from a null argument, reads as
		// "platform".
		if(null == mLoginSource) {
			return "platform";
		}
		return mLoginSource;
	}

	/**
	 * Stores the login source as given; getLoginSource reads null as "platform".
	 */
	public void setLoginSource(String loginSource) {
		this.mLoginSource = loginSource;
	}

	public SAccount(Parcel i) {
		// Sized to match the arrays writeToParcel writes; readStringArray and readBooleanArray
		// fill a preallocated array and throw if its length differs from the written length.
		String[] tempString = new String[4];
		boolean[] tempBoolean = new boolean[2];

		// Same order as writeToParcel: strings, timestamp, booleans
		i.readStringArray(tempString);
		mTimestamp = i.readLong();
		i.readBooleanArray(tempBoolean);

		mUsername = tempString[0];
		mToken = tempString[1];
		mGameName = tempString[2];
		mTempAccount = tempBoolean[0];
		mPlayNowAccount = tempBoolean[1];
		// Login source is the fourth string, after game name, matching its place in writeToParcel
		// rather than its place among the fields.
		mLoginSource = tempString[3];
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Writes the raw mLoginSource, so a null survives the round trip and still reads as
		// "platform".
		dest.writeStringArray(new String[] { mUsername, mToken, mGameName, mLoginSource });
		dest.writeLong(mTimestamp);
		dest.writeBooleanArray(new boolean[] { mTempAccount, mPlayNowAccount });
	}

	public static final Parcelable.Creator<SAccount> CREATOR = new Parcelable.Creator<SAccount>() {
		public SAccount createFromParcel(Parcel in) {
			return new SAccount(in);
		}

		public SAccount[] newArray(int size) {
			return new SAccount[size];
		}
	};

}
