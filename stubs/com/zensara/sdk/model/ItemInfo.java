/* Stand-in for the Coda payment SDK's ItemInfo (not served by any registry): one item to pay for. */
package com.zensara.sdk.model;

public class ItemInfo {
	private final String mName;
	private final String mDescription;
	private final double mPrice;
	private final short mType;

	public ItemInfo(String aName, String aDescription, double aPrice, short aType) {
		mName = aName;
		mDescription = aDescription;
		mPrice = aPrice;
		mType = aType;
	}

	@Override
	public String toString() {
		return mName + " (" + mDescription + ") " + mPrice + " type " + mType;
	}
}
