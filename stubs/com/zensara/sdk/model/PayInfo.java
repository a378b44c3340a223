/* Stand-in for the Coda payment SDK's PayInfo (not served by any registry): one order to pay. */
package com.zensara.sdk.model;

import java.util.ArrayList;

public class PayInfo {
	private final String mApiKey;
	private final String mOrderId;
	private final short mCountry;
	private final short mCurrency;
	private final String mEnvironment;
	private final ArrayList<ItemInfo> mItems;

	public PayInfo(String aApiKey, String aOrderId, short aCountry, short aCurrency, String aEnvironment, ArrayList<ItemInfo> aItems) {
		mApiKey = aApiKey;
		mOrderId = aOrderId;
		mCountry = aCountry;
		mCurrency = aCurrency;
		mEnvironment = aEnvironment;
		mItems = aItems;
	}

	public String getOrderId() {
		return mOrderId;
	}

	@Override
	public String toString() {
		return String.format("order %s, items %s, country %d, currency %d, %s, key %s", mOrderId, mItems, mCountry, mCurrency, mEnvironment, mApiKey);
	}
}
