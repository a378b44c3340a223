/*
 * Member profile that Gson fills from keys such as username, vip and wallet, and that Android can
 * pass between components as a Parcelable. VIP status is kept as an int so the JSON number maps
 * directly, while the constructor and setIsVip expose it as a boolean. Parceling packs the fields
 * into four typed arrays: longs, strings, booleans and ints. The Parcel constructor must unpack
 * them in that same order and at those same array sizes.
 */
package id.co.raltatec.android.sdk.core.model;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class SMember implements Parcelable {

	@SerializedName("id")
	private long mId;
	@SerializedName("username")
	private String mUsername;
	@SerializedName("fullname")
	private String mFullname;
	@SerializedName("token")
	private String mToken;

	/**
	 * Stored as a number: setIsVip writes 1 or 0, but a server value such as 2 also reads as VIP
	 * because getIsVip only tests for non-zero.
	 */
	@SerializedName("vip")
	private int mVip;

	@SerializedName("register_time")
	private long mRegisterTime;

	@SerializedName("is_register")
	private boolean mIsRegister;

	@SerializedName("email")
	private String mEmail;

	private boolean mIsTemporaryGuest;
	private String mLoginSource;

	@SerializedName("wallet")
	private int mWalletBalance;

	@SerializedName("picture_url")
	private String mImageUrl;

	public SMember(long id, String username, String fullname, String token, boolean vip,
			long registerTime, boolean isRegister, String email, boolean isTemporaryGuest,
			String loginSource, int walletBalance, String imageUrl) {
		mId = id;
		mUsername = username;
		mFullname = fullname;
		mToken = token;
		mVip = vip ? 1 : 0;
		mRegisterTime = registerTime;
		mIsRegister = isRegister;
		mEmail = email;
		mIsTemporaryGuest = isTemporaryGuest;
		mLoginSource = loginSource;
		mWalletBalance = walletBalance;
		mImageUrl = imageUrl;
	}

	public void setId(long id) {
		this.mId = id;
	}

	/**
	 * Parses decimal text with Long.valueOf, which throws NumberFormatException for null or
	 * non-numeric input such as "12a".
	 */
	public void setId(String id) {
		this.mId = Long.valueOf(id);
	}

	public long getId() {
		return mId;
	}

	public void setUsername(String username) {
		this.mUsername = username;
	}

	public String getUsername() {
		return mUsername;
	}

	public void setFullname(String fullname) {
		this.mFullname = fullname;
	}

	public String getFullname() {
		return mFullname;
	}

	public void setToken(String token) {
		this.mToken = token;
	}

	public String getToken() {
		return mToken;
	}

	public void setIsVip(boolean isVip) {
		this.mVip = isVip ? 1 : 0;
	}

	public boolean getIsVip() {
		return 0 != mVip;
	}

	public void setRegisterTime(long registerTime) {
		this.mRegisterTime = registerTime;
	}

	public long getRegisterTime() {
		return mRegisterTime;
	}

	public void setIsRegister(boolean isRegister) {
		this.mIsRegister = isRegister;
	}

	public boolean getIsRegister() {
		return mIsRegister;
	}

	public void setEmail(String email) {
		this.mEmail = email;
	}

	public String getEmail() {
		return mEmail;
	}

	public void setIsTemporaryGuest(boolean isTemporaryGuest) {
		this.mIsTemporaryGuest = isTemporaryGuest;
	}

	public boolean isTemporaryGuest() {
		return mIsTemporaryGuest;
	}

	public void setWalletBalance(int walletBalance) {
		this.mWalletBalance = walletBalance;
	}

	public int getWalletBalance() {
		return mWalletBalance;
	}

	public SMember(Parcel i) {
		// Each array length equals what writeToParcel writes; on a mismatch the typed read methods
		// throw instead of filling the array.
		long[] tempLong = new long[2];
		String[] tempString = new String[6];
		boolean[] tempBoolean = new boolean[2];
		int[] tempInt = new int[2];

		i.readLongArray(tempLong);
		i.readStringArray(tempString);
		i.readBooleanArray(tempBoolean);
		i.readIntArray(tempInt);

		mId = tempLong[0];
		mUsername = tempString[0];
		mFullname = tempString[1];
		mToken = tempString[2];
		// The int array holds vip then wallet balance, and the long array holds id then register
		// time, mirroring writeToParcel.
		mVip = tempInt[0];
		mRegisterTime = tempLong[1];
		mIsRegister = tempBoolean[0];
		mEmail = tempString[3];
		mIsTemporaryGuest = tempBoolean[1];
		mLoginSource = tempString[4];
		mWalletBalance = tempInt[1];
		mImageUrl = tempString[5];

	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLongArray(new long[] { mId, mRegisterTime });
		// String order is username, fullname, token, email, login source, image URL; the Parcel
		// constructor indexes tempString by these positions.
		dest.writeStringArray(new String[] { mUsername, mFullname, mToken, mEmail,
				mLoginSource, mImageUrl });
		dest.writeBooleanArray(new boolean[] { mIsRegister, mIsTemporaryGuest });
		dest.writeIntArray(new int[] { mVip, mWalletBalance });
	}

	public void setLoginSource(String loginSource) {
		this.mLoginSource = loginSource;
	}

	public String getLoginSource() {
		return mLoginSource;
	}

	public Bitmap getImageBitmap() {
		return null;
	}

	public void setImageBitmap(Bitmap imageBitmap) {
	}

	public String getImageUrl() {
		return mImageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.mImageUrl = imageUrl;
	}

	public static final Parcelable.Creator<SMember> CREATOR = new Parcelable.Creator<SMember>() {
		public SMember createFromParcel(Parcel in) {
			return new SMember(in);
		}

		public SMember[] newArray(int size) {
			return new SMember[size];
		}
	};

}
