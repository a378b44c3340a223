/* Stand-in for the Google Play billing sample's IabResult (not served by any registry): a response
 * code of the billing service and its message; 0 is success. */
package com.android.vending.billing;

public class IabResult {
	private final int mResponse;
	private final String mMessage;

	public IabResult(int aResponse, String aMessage) {
		mResponse = aResponse;
		// Unlike the sample, the response description isn't appended.
		mMessage = aMessage;
	}

	public int getResponse() {
		return mResponse;
	}

	public String getMessage() {
		return mMessage;
	}

	public boolean isSuccess() {
		return mResponse == 0;
	}
}
