/* Stand-in for the Coda payment SDK's PayResult (not served by any registry): result code 0 is
 * paid. */
package com.zensara.sdk.model;

public class PayResult {
	private final short mResultCode;
	private final String mResultDesc;
	private final boolean mInProgress;

	public PayResult(short aResultCode, String aResultDesc, boolean aInProgress) {
		mResultCode = aResultCode;
		mResultDesc = aResultDesc;
		mInProgress = aInProgress;
	}

	public boolean isInProgress() {
		return mInProgress;
	}

	public short getResultCode() {
		return mResultCode;
	}

	public String getResultDesc() {
		return mResultDesc;
	}
}
