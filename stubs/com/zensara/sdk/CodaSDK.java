/* Stand-in for the Coda payment SDK's entry class (not served by any registry, and its payment
 * server is not on this machine). pay logs the order and, on the main looper, hands the result to
 * the handler class through the SDK's own ResultDispatcher: not paid (code -1) unless a test has
 * called setPaid for the order id, then paid (code 0). */
package com.zensara.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.zensara.sdk.model.PayInfo;
import com.zensara.sdk.model.PayResult;
import com.zensara.sdk.support.Constants2;
import com.zensara.sdk.support.ResultDispatcher;

import java.util.HashSet;
import java.util.Set;

public class CodaSDK {
	private static final Set<String> sPaidOrders = new HashSet<String>();
	private static CodaSDK sInstance = null;

	private Class mHandlerClass;

	public static CodaSDK getInstance(Context aContext, Class aHandlerClass) {
		if (sInstance == null) {
			sInstance = new CodaSDK();
		}
		sInstance.mHandlerClass = aHandlerClass;
		return sInstance;
	}

	/** Test only: the order with this id is paid. Nothing outside the tests calls it. */
	public static void setPaid(String aOrderId) {
		sPaidOrders.add(aOrderId);
	}

	public void pay(PayInfo aPayInfo) {
		Log.d(Constants2.SDK_TAG, "pay " + aPayInfo);
		final boolean paid = sPaidOrders.contains(aPayInfo.getOrderId());
		final PayResult result = new PayResult((short) (paid ? 0 : -1), paid ? "Paid" : "Not paid", false);
		final Class handlerClass = mHandlerClass;
		new Handler(Looper.getMainLooper()).post(() -> ResultDispatcher.handleResultByClass(result, handlerClass));
	}
}
