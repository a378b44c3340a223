/*
 * Gson fills the five server fields from their JSON names; the transient fields are skipped by
 * Gson in both directions and are set afterwards by the app.
 */
package id.co.raltatec.android.sdk.core.model;

import android.graphics.Bitmap;

import com.google.gson.annotations.SerializedName;

/**
 * A payment channel offered for a top-up. Type "default" is the Google Play flow, "web" opens
 * its url. Ready, index and icon are local state, not read from the server.
 */
public class SSupportedChannel {

	/**
	 * Priority is stored exactly as received; nothing in this class orders channels by it.
	 */
	@SerializedName("priority")
	private int mPriority;

	@SerializedName("icon_url")
	private String mIconUrl;

	@SerializedName("label")
	private String mLabel;

	@SerializedName("type")
	private String mType;

	@SerializedName("url")
	private String mUrl;

	/**
	 * After Gson parsing these start at their defaults: ready false, index 0 and a null bitmap.
	 */
	private transient boolean mReady;
	private transient int mIndex;
	private transient Bitmap mIconBitmap;

	public int getPriority() {
		return mPriority;
	}

	public String getIconUrl() {
		return mIconUrl;
	}

	public String getLabel() {
		return mLabel;
	}

	public String getType() {
		return mType;
	}

	public String getUrl() {
		return mUrl;
	}

	public boolean isReady() {
		return mReady;
	}

	public void setReady(boolean aReady) {
		mReady = aReady;
	}

	public int getIndex() {
		return mIndex;
	}

	public void setIndex(int aIndex) {
		mIndex = aIndex;
	}

	public void setIconBitmap(Bitmap aIconBitmap) {
		mIconBitmap = aIconBitmap;
	}
}
