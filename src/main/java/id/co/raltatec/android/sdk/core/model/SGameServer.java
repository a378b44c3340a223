/*
 * Game server entry that Gson reads from keys such as server_id, address and is_maintenance, and
 * that can pass through a Parcel. The maintenance flag is kept as a byte so the JSON number maps
 * directly. The boolean constructor and setter store 1 or 0, while isUnderMaintenance treats any
 * non-zero byte as true. writeToParcel and the Parcel constructor must use the same field order.
 */
package id.co.raltatec.android.sdk.core.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class SGameServer implements Parcelable {

	@SerializedName("id")
	private long mId;
	@SerializedName("server_id")
	private long mServerId;
	@SerializedName("number")
	private int mNumber;
	@SerializedName("name")
	private String mName;
	@SerializedName("is_maintenance")
	private byte mUnderMaintenance;
	@SerializedName("address")
	private String mAddress;
	@SerializedName("version")
	private int mVersionCode;

	public SGameServer(long id, long serverId, int number, String name,
			byte underMaintenance, String address, int versionCode) {
		mId = id;
		mServerId = serverId;
		mNumber = number;
		mName = name;
		mUnderMaintenance = underMaintenance;
		mAddress = address;
		mVersionCode = versionCode;
	}

	public SGameServer(long id, long serverId, int number, String name,
			boolean underMaintenance, String address, int versionCode) {
		mId = id;
		mServerId = serverId;
		mNumber = number;
		mName = name;
		// Stores 1 for true and 0 for false, the same encoding the byte setter and
		// isUnderMaintenance work with.
		mUnderMaintenance = (byte) (underMaintenance ? 1 : 0);
		mAddress = address;
		mVersionCode = versionCode;
	}

	public long getId() {
		return mId;
	}

	public void setId(long id) {
		this.mId = id;
	}

	public long getServerId() {
		return mServerId;
	}

	public void setServerId(long serverId) {
		this.mServerId = serverId;
	}

	public int getNumber() {
		return mNumber;
	}

	public void setNumber(int number) {
		this.mNumber = number;
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		this.mName = name;
	}

	public String getAddress() {
		return mAddress;
	}

	public String getBaseAddress() {
		// A null address gives null rather than throwing.
		if (null == mAddress) {
			return null;
		}

		return mAddress.replace("http://", "");
	}

	public void setAddress(String address) {
		this.mAddress = address;
	}

	public boolean isUnderMaintenance() {
		if (0 == mUnderMaintenance) {
			return false;
		} else {
			return true;
		}
	}

	public void setUnderMaintenance(byte underMaintenance) {
		this.mUnderMaintenance = underMaintenance;
	}

	public void setUnderMaintenance(boolean underMaintenance) {
		this.mUnderMaintenance = (byte) (underMaintenance ? 1 : 0);
	}

	public int getVersionCode() {
		return mVersionCode;
	}

	public void setVersionCode(int versionCode) {
		this.mVersionCode = versionCode;
	}

	/**
	 * Reads in exactly writeToParcel's order: two longs, an int, a string, a byte, a string, an
	 * int. Any change to one method must be mirrored in the other.
	 */
	public SGameServer(Parcel i) {

		mId = i.readLong();
		mServerId = i.readLong();
		mNumber = i.readInt();
		mName = i.readString();
		mUnderMaintenance = i.readByte();
		mAddress = i.readString();
		mVersionCode = i.readInt();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(mId);
		dest.writeLong(mServerId);
		dest.writeInt(mNumber);
		dest.writeString(mName);
		dest.writeByte(mUnderMaintenance);
		dest.writeString(mAddress);
		dest.writeInt(mVersionCode);
	}

	public static final Parcelable.Creator<SGameServer> CREATOR = new Parcelable.Creator<SGameServer>() {
		public SGameServer createFromParcel(Parcel in) {
			return new SGameServer(in);
		}

		public SGameServer[] newArray(int size) {
			return new SGameServer[size];
		}
	};

}
