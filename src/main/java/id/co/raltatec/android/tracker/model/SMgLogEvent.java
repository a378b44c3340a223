/*
 * Gson model of a richer tracked event, with a name, a value and free-form params, user and item
 * maps.
 */
package id.co.raltatec.android.tracker.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Map;

public class SMgLogEvent {

	@SerializedName("time")
	private long mTime;

	@SerializedName("name")
	private String mName;

	/**
	 * A primitive, so the value key is always written, as 0.0 unless a value was given.
	 */
	@SerializedName("value")
	private double mValue;

	@SerializedName("params")
	private Map<String, Object> mParams;

	@SerializedName("user")
	private Map<String, Object> mUser;

	@SerializedName("items")
	private List<Map<String, Object>> mItems;

	public SMgLogEvent(long aTimeMs, String aName, double aValue, Map<String, Object> aParams, Map<String, Object> aUser, List<Map<String, Object>> aItems) {
		mTime = aTimeMs;
		mName = aName;
		mValue = aValue;
		mParams = aParams;
		mUser = aUser;
		mItems = aItems;
	}
}
