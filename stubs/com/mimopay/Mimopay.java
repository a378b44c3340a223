/* Stand-in for the Mimopay payment SDK (carrier airtime and vouchers; not served by any registry,
 * and its gateway is not on this machine). It logs each payment it is asked for and answers on the
 * main looper through MimopayInterface: "ERROR" (airtime: UserCancelled, voucher:
 * ErrorInvalidVoucherCode) unless a test has called setPaid for the transaction id, then
 * "SUCCESS" with the transaction id and the product name. */
package com.mimopay;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class Mimopay {
	private static final String KTag = "Mimopay";

	private static final Set<String> sPaid = new HashSet<String>();

	private final Context mContext;
	private final String mUserId;
	private final String mMerchantCode;
	private final String mProductName;
	private final String mTransactionId;
	private final String mCurrency;
	private final MimopayInterface mListener;
	private boolean mGateway = false;

	public Mimopay(Context aContext, String aUserId, String aMerchantCode, String aProductName, String aTransactionId,
			String aStagingKey, String aGatewayKey, String aCurrency, MimopayInterface aListener) {
		mContext = aContext;
		mUserId = aUserId;
		mMerchantCode = aMerchantCode;
		mProductName = aProductName;
		mTransactionId = aTransactionId;
		mCurrency = aCurrency;
		mListener = aListener;
	}

	/** Test only: the transaction with this id is paid. Nothing outside the tests calls it. */
	public static void setPaid(String aTransactionId) {
		sPaid.add(aTransactionId);
	}

	public void enableGateway(boolean aEnable) {
		mGateway = aEnable;
	}

	public void enableLog(boolean aEnable) {
		Log.d(KTag, "enableLog " + aEnable);
	}

	public void executeUPointAirtime() {
		pay("UPoint airtime", "UserCancelled");
	}

	public void executeXLAirtime() {
		pay("XL airtime", "UserCancelled");
	}

	public void executeUPointAirtime(String aAmount, String aPhoneNumber, boolean aFlag) {
		pay("UPoint airtime " + aAmount + " from " + aPhoneNumber, "UserCancelled");
	}

	public void executeXLAirtime(String aAmount, String aPhoneNumber, boolean aFlag) {
		pay("XL airtime " + aAmount + " from " + aPhoneNumber, "UserCancelled");
	}

	public void executeTopup(String aChannel, String aVoucherCode) {
		pay(aChannel + " voucher " + aVoucherCode, "ErrorInvalidVoucherCode");
	}

	public void executeXLHrn(String aVoucherCode) {
		pay("XL voucher " + aVoucherCode, "ErrorInvalidVoucherCode");
	}

	private void pay(String aWay, String aUnpaidError) {
		Log.d(KTag, String.format("%s: %s %s for user %s, transaction %s, %s (%s)", aWay, mMerchantCode, mProductName,
				mUserId, mTransactionId, mCurrency, mGateway ? "gateway" : "staging"));
		final boolean paid = sPaid.contains(mTransactionId);
		final ArrayList<String> params = new ArrayList<String>();
		if (paid) {
			params.add(mTransactionId);
			params.add(mProductName);
		} else {
			params.add(aUnpaidError);
		}
		new Handler(mContext.getMainLooper()).post(() -> mListener.onReturn(paid ? "SUCCESS" : "ERROR", params));
	}
}
