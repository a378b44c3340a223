/* Stand-in for the Google Play billing sample's Purchase (not served by any registry): one bought
 * item, with the purchase data as JSON. The stand-in holds no signing key, so its purchases carry
 * an empty signature and never pass a signature check. */
package com.android.vending.billing;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

public class Purchase {
	private final String mSku;
	private final String mOrderId;
	private final String mDeveloperPayload;
	private final String mToken = UUID.randomUUID().toString();
	private final long mPurchaseTime = System.currentTimeMillis();
	private final String mOriginalJson;

	/**
	 * Builds the JSON from its arguments, whereas the sample's Purchase parses JSON it is given
	 * and keeps the signature passed in.
	 */
	public Purchase(String aPackageName, String aSku, String aOrderId, String aDeveloperPayload) {
		mSku = aSku;
		mOrderId = aOrderId;
		mDeveloperPayload = aDeveloperPayload;
		JSONObject json = new JSONObject();
		try {
			json.put("orderId", aOrderId).put("packageName", aPackageName).put("productId", aSku)
					.put("purchaseTime", mPurchaseTime).put("purchaseState", 0)
					.put("developerPayload", aDeveloperPayload).put("purchaseToken", mToken);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		mOriginalJson = json.toString();
	}

	public String getSku() {
		return mSku;
	}

	public String getOrderId() {
		return mOrderId;
	}

	public long getPurchaseTime() {
		return mPurchaseTime;
	}

	/** 0: purchased. */
	public int getPurchaseState() {
		return 0;
	}

	public String getDeveloperPayload() {
		return mDeveloperPayload;
	}

	public String getToken() {
		return mToken;
	}

	public String getOriginalJson() {
		return mOriginalJson;
	}

	public String getSignature() {
		return "";
	}
}
