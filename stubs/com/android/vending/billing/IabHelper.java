/* Stand-in for the Google Play billing sample's IabHelper (not served by any registry; the Play
 * Store billing service is not on this machine). It logs each call and answers on the main looper,
 * as the helper does. Setup succeeds; the inventory holds the purchases bought and not yet consumed;
 * a purchase is not paid (response 6) unless a test has called setPaid for its sku. */
package com.android.vending.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class IabHelper {
	private static final String KTag = "IabHelper";

	private static final Set<String> sPaidSkus = new HashSet<String>();
	/* The account's purchases that are not consumed yet, by sku */
	private static final Map<String, Purchase> sOwned = new HashMap<String, Purchase>();
	private static int sOrderCount = 0;

	private final Handler mHandler = new Handler(Looper.getMainLooper());

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult aResult);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult aResult, Inventory aInventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult aResult, Purchase aPurchase);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase aPurchase, IabResult aResult);
	}

	public IabHelper(Context aContext, String aBase64PublicKey) {
		// The key is ignored, so no purchase signature is checked; the sample helper keeps it to
		// verify each purchase.
		Log.d(KTag, "created for " + aContext.getPackageName());
	}

	/** Test only: purchases of this sku are paid from now on. Nothing outside the tests calls it. */
	public static void setPaid(String aSku) {
		sPaidSkus.add(aSku);
	}

	public void enableDebugLogging(boolean aEnable) {
		Log.d(KTag, "enableDebugLogging " + aEnable);
	}

	/**
	 * Nothing here requires setup first; the sample helper throws IllegalStateException when a
	 * call comes before setup has finished.
	 */
	public void startSetup(final OnIabSetupFinishedListener aListener) {
		Log.d(KTag, "startSetup");
		mHandler.post(() -> aListener.onIabSetupFinished(new IabResult(0, "Setup successful.")));
	}

	public void queryInventoryAsync(final QueryInventoryFinishedListener aListener) {
		Log.d(KTag, "queryInventoryAsync, owned: " + sOwned.keySet());
		final Inventory inventory = new Inventory(new HashMap<String, Purchase>(sOwned));
		mHandler.post(() -> aListener.onQueryInventoryFinished(new IabResult(0, "Inventory refreshed."), inventory));
	}

	public void launchPurchaseFlow(Activity aActivity, String aSku, int aRequestCode, final OnIabPurchaseFinishedListener aListener, String aDeveloperPayload) {
		Log.d(KTag, String.format("launchPurchaseFlow sku %s, request %d, payload %s", aSku, aRequestCode, aDeveloperPayload));
		if (!sPaidSkus.contains(aSku)) {
			mHandler.post(() -> aListener.onIabPurchaseFinished(new IabResult(6, "Not paid: " + aSku), null));
			return;
		}
		final Purchase purchase = new Purchase(aActivity.getPackageName(), aSku, "GPA.0000-" + (++sOrderCount), aDeveloperPayload);
		sOwned.put(aSku, purchase);
		mHandler.post(() -> aListener.onIabPurchaseFinished(new IabResult(0, "Success"), purchase));
	}

	public void consumeAsync(final Purchase aPurchase, final OnConsumeFinishedListener aListener) {
		final boolean owned = sOwned.remove(aPurchase.getSku(), aPurchase);
		Log.d(KTag, "consumeAsync " + aPurchase.getSku() + (owned ? "" : ": not owned"));
		mHandler.post(() -> aListener.onConsumeFinished(aPurchase, owned ? new IabResult(0, "Consumed " + aPurchase.getSku())
				: new IabResult(8, "Item not owned: " + aPurchase.getSku())));
	}

	/** The purchase flow answers at once and starts no activity, so no activity result is the helper's. */
	public boolean handleActivityResult(int aRequestCode, int aResultCode, Intent aData) {
		return false;
	}

	/**
	 * Only logs; the sample helper unbinds the billing service here.
	 */
	public void dispose() {
		Log.d(KTag, "dispose");
	}
}
