/*
 * Adds the rates array, parsed by Gson into STopUpDenomination objects, to MgBaseResponse; the
 * getter returns null if the key is absent.
 */
package id.co.raltatec.android.sdk.core.net.response;

import com.google.gson.annotations.SerializedName;

import id.co.raltatec.android.sdk.core.model.STopUpDenomination;

import java.util.List;

public class RateListResponse extends MgBaseResponse {

	@SerializedName("rates")
	private List<STopUpDenomination> mRates;

	public List<STopUpDenomination> getRates() {
		return mRates;
	}
}
