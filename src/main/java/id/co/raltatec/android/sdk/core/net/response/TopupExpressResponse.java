/*
 * Adds a single result object, parsed by Gson into STopupResult, to the common reply fields.
 */
package id.co.raltatec.android.sdk.core.net.response;

import com.google.gson.annotations.SerializedName;

import id.co.raltatec.android.sdk.core.model.STopupResult;

public class TopupExpressResponse extends MgBaseResponse {

	@SerializedName("result")
	private STopupResult mResult;

	public STopupResult getResult() {
		return mResult;
	}
}
