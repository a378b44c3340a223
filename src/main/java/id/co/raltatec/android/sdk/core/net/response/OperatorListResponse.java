/*
 * Adds the operators array, parsed by Gson into SOperator objects, to the common reply fields of
 * MgBaseResponse; the getter returns null if the key is absent.
 */
package id.co.raltatec.android.sdk.core.net.response;

import com.google.gson.annotations.SerializedName;

import id.co.raltatec.android.sdk.core.model.SOperator;

import java.util.List;

public class OperatorListResponse extends MgBaseResponse {

	@SerializedName("operators")
	private List<SOperator> mOperatorList;

	public List<SOperator> getOperatorList() {
		return mOperatorList;
	}
}
