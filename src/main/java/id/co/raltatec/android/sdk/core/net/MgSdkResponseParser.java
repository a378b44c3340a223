/*
 * Maps a raw response body onto the requested class with Gson; null, empty or malformed JSON input
 * yields null after an error log.
 */
package id.co.raltatec.android.sdk.core.net;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import id.co.raltatec.android.common.NLog;

public final class MgSdkResponseParser {

	private static final String KTag = "MGSDK.MgSdkResponseParser";

	private MgSdkResponseParser(){}	
	
	public static <T> T ToResponse(byte[] aResponse, Class<T> aClazz){

		NLog.d(KTag, "ToResponse: "+aClazz.getName());
		
		if (aResponse==null){
			NLog.e(KTag, "aResponse=null");
			return null;
		}
		
		if (aResponse.length==0){
			NLog.e(KTag, "aResponse.length==0");
			return null;
		}
		
		NLog.d(KTag, "aResponse.length="+aResponse.length);
		
		T result = null;
		
		Gson gson = new Gson();


		try {
			NLog.d(KTag, "aResponse.string="+new String(aResponse));
			// Bytes are decoded with the platform default charset before Gson maps JSON keys onto
			// the class's fields.
			result = gson.fromJson(new String(aResponse), aClazz);
		} catch (JsonSyntaxException e) {
			NLog.e(KTag, e.getMessage());
		}
		
		return result;
	}
}
