/*
 * Gson model of a plain tracked event: a time in milliseconds, an event name, and an optional
 * numeric value and string map.
 */
package id.co.raltatec.android.tracker.model;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

public class SLogEvent {

	@SerializedName("time")
	private long mTime;

	@SerializedName("event")
	private String mMessage;

	/**
	 * Boxed, so events made without a value leave it null and Gson omits the value key.
	 */
	@SerializedName("value")
	private Double mValue;

	@SerializedName("info")
	private Map<String, String> mAdditionalInfo;

	public SLogEvent(long aTimeMs, String aMessage) {
		this(aTimeMs, aMessage, null, null);
	}

	public SLogEvent(long aTimeMs, String aMessage, double aValue) {
		this(aTimeMs, aMessage, Double.valueOf(aValue), null);
	}

	public SLogEvent(long aTimeMs, String aMessage, Map<String, String> aAdditionalInfo) {
		this(aTimeMs, aMessage, null, aAdditionalInfo);
	}

	public SLogEvent(long aTimeMs, String aMessage, double aValue, Map<String, String> aAdditionalInfo) {
		this(aTimeMs, aMessage, Double.valueOf(aValue), aAdditionalInfo);
	}

	/**
	 * All public constructors funnel here; the double is boxed so that null can mean no value.
	 */
	private SLogEvent(long aTimeMs, String aMessage, Double aValue, Map<String, String> aAdditionalInfo) {
		mTime = aTimeMs;
		mMessage = aMessage;
		mValue = aValue;
		mAdditionalInfo = aAdditionalInfo;
	}
}
