/*
 * Holds a top-up transaction id and a "url" value kept as a raw JsonElement, so Gson accepts
 * either a plain string or an object with "url" and "post" entries. getUrl reads the address from
 * either shape, getPostData turns "post" into an ordered map, and getFormUrlEncodedPostData joins
 * that map into a form body.
 */
package id.co.raltatec.android.sdk.core.net.response;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class TopupInitResponse extends MgBaseResponse {
	@SerializedName("txn_id")
	private String mTxnId;

	@SerializedName("url")
	private JsonElement mUrlObject;

	public void setTxnId(String aTxnId) {
		this.mTxnId = aTxnId;
	}

	public String getTxnId() {
		return mTxnId;
	}

	/*
	 * "url" is either a plain string or an object holding "url" and "post".
	 */
	public String getUrl() {

		// A missing key and an explicit JSON null both give null; an object without a "url" entry
		// also falls through to null.
		if (mUrlObject != null && !mUrlObject.isJsonNull()) {
			if (mUrlObject.isJsonPrimitive()) {
				return mUrlObject.getAsString();
			} else {
				JsonObject urlObject = mUrlObject.getAsJsonObject();
				if (urlObject.has("url")) {
					return urlObject.get("url").getAsString();
				}
			}
		}

		return null;
	}

	/*
	 * "post":{"pay":"LGkL5WWqHZqpFVLeqW4%2B18%2F...."}
	 */
	public HashMap<String, String> getPostData() {
		// A plain-string "url" has no post data, so this returns null; a present but empty "post"
		// object returns an empty map instead.
		if (mUrlObject != null && mUrlObject.isJsonObject()) {
			JsonObject urlObject = mUrlObject.getAsJsonObject();
			if (urlObject.has("post")) {
				// LinkedHashMap keeps the server's key order, which the form body then follows.
				HashMap<String, String> result = new LinkedHashMap<String, String>();
				JsonObject postObject = urlObject.getAsJsonObject("post");
				if (postObject != null) {
					for (Map.Entry<String, JsonElement> entry : postObject
							.entrySet()) {
						String key = entry.getKey();
						String strValue = entry.getValue().getAsString();
						result.put(key, strValue);
					}
				}
				return result;
			}
		}
		return null;
	}

	public String getFormUrlEncodedPostData() {

		try {
			HashMap<String, String> input = getPostData();
			if (input != null) {
				// Entries are joined with &, so {a: "x y", b: "1"} gives the body a=x+y&b=1; an
				// empty map gives an empty string.
				StringBuilder sb = new StringBuilder();
				boolean bFirstDone = false;
				for (String key : input.keySet()) {
					if (!bFirstDone) {
						bFirstDone = true;
					} else {
						sb.append("&");
					}
					// only the values are URL-encoded, keys are used as they are
					sb.append(key + "="
							+ URLEncoder.encode(input.get(key), "UTF-8"));
				}
				return sb.toString();
			}
		} catch (Exception ex) {
		}

		return null;
	}

	public TopupInitResponse() {
	}
}
