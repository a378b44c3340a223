/* Stand-in for the Google Play billing sample's Inventory (not served by any registry): the
 * purchases the account owns and has not consumed, by sku. */
package com.android.vending.billing;

import java.util.Map;

public class Inventory {
	private final Map<String, Purchase> mPurchases;

	public Inventory(Map<String, Purchase> aPurchases) {
		mPurchases = aPurchases;
	}

	public Purchase getPurchase(String aSku) {
		return mPurchases.get(aSku);
	}
}
