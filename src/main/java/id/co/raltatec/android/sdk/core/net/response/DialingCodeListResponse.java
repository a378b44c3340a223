/*
 * Gson maps the dialing_codes array to a string list; the getter returns that same list, or null
 * if the key was absent.
 */
package id.co.raltatec.android.sdk.core.net.response;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class DialingCodeListResponse extends MgBaseResponse {

	@SerializedName("dialing_codes")
	private ArrayList<String> mDialingCodeList;

	public List<String> getDialingCodeList() {
		return mDialingCodeList;
	}
}
