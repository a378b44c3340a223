/*
 * Gathers a log's rotated page files, turns them into one JSON payload and uploads it. execute
 * hands the page-name pattern to JFileCombiner. Its callback builds an SLogPayload from the
 * session arguments and this object's identity fields, parses the joined pages as a JSON array,
 * and starts a worker thread that POSTs the gzipped body. The setters change fields that are read
 * when the payload is built, so they must be called before the combiner reports. Every path ends
 * in exactly one mObserver.onComplete call, made on the worker thread whenever an upload was
 * attempted.
 */
package id.co.raltatec.android.tracker;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.google.gson.annotations.SerializedName;

import id.co.raltatec.android.common.JGzipHandler;
import id.co.raltatec.android.common.NLog;
import id.co.raltatec.android.common.NNetUtils;
import id.co.raltatec.android.common.TError;
import id.co.raltatec.android.file.JFileCombiner;
import id.co.raltatec.android.file.MFileCombinerObserver;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

/**
 * Sends the rotated page files of a log (filename.&lt;digits&gt;) to the analytics endpoint: the
 * pages are joined into one JSON array of events, wrapped with the session and user values, and
 * POSTed gzipped. The observer hears KErrNone only when the server took the log.
 */
public class JJsonLogFileSender {

	private static final String KTag = "JJsonLogFileSender";
	/**
	 * Both timeouts are in milliseconds and are handed to NNetUtils with the POST.
	 */
	private static final int KConnectTimeout = 15000;
	private static final int KReadTimeout = 20000;

	private final Context mContext;
	private final String mFilename;
	private final String mUrl;
	private final MJsonLogFileSenderObserver mObserver;
	/**
	 * Boxed, so the four-argument constructor leaves it null and Gson then omits session_type.
	 */
	private Integer mSessionEstablishmentType;
	private String mUserId;
	private String mBIToolName;
	private String mGameName;
	private String mAdvertId;
	private String mDeviceId;
	/**
	 * Starts empty rather than null so that post can test its length; the extra header goes out
	 * only when it is non-empty.
	 */
	private String mExtraAuth = "";
	/**
	 * Sent as the Analytics-Auth header only once set.
	 */
	private String mAuth;

	/**
	 * The body of one send.
	 */
	private static class SLogPayload {
		@SerializedName("session_id")
		long mSessionId;
		@SerializedName("session_status")
		int mSessionStatus;
		@SerializedName("session_type")
		Integer mSessionEstablishmentType;
		@SerializedName("uid")
		String mUserId;
		@SerializedName("bi_tool")
		String mBIToolName;
		@SerializedName("game_name")
		String mGameName;
		@SerializedName("advid")
		String mAdvertId;
		@SerializedName("devid")
		String mDeviceId;
		@SerializedName("events")
		JsonArray mEvents;
	}

	public JJsonLogFileSender(Context aContext, String aFilename, String aUrl, MJsonLogFileSenderObserver aObserver) {
		mContext = aContext;
		mFilename = aFilename;
		mUrl = aUrl;
		mObserver = aObserver;
	}

	/**
	 * Adds the session type and identity values; the advert and device ids come only from their
	 * setters.
	 */
	public JJsonLogFileSender(Context aContext, String aFilename, String aUrl, int nSessionEstablishmentType, String aUserId, String aBIToolName, String aGameName, MJsonLogFileSenderObserver aObserver) {
		this(aContext, aFilename, aUrl, aObserver);
		mSessionEstablishmentType = nSessionEstablishmentType;
		mUserId = aUserId;
		mBIToolName = aBIToolName;
		mGameName = aGameName;
	}

	public void execute(final byte aSessionStatus, final long aSessionId) {
		// The pattern takes the file name followed by a dot and digits: for "events.log" it
		// matches events.log.1 and events.log.12 but not events.log itself.
		new JFileCombiner(mContext, new MFileCombinerObserver() {
			@Override
			public void onComplete(JFileCombiner aCombiner, TError aError, byte[] aCombined) {
				// Any combiner error is passed to the observer unchanged, and nothing is sent.
				if (aError != TError.KErrNone) {
					NLog.d(KTag, "execute - no page to send: " + aError);
					mObserver.onComplete(JJsonLogFileSender.this, aError);
					return;
				}
				final SLogPayload payload = new SLogPayload();
				payload.mSessionId = aSessionId;
				payload.mSessionStatus = aSessionStatus;
				payload.mSessionEstablishmentType = mSessionEstablishmentType;
				payload.mUserId = mUserId;
				payload.mBIToolName = mBIToolName;
				payload.mGameName = mGameName;
				payload.mAdvertId = mAdvertId;
				payload.mDeviceId = mDeviceId;
				try {
					// Pages are joined with the comma separator, so wrapping them in brackets
					// gives an array: pages holding {"time":1} and {"time":2} become
					// [{"time":1},{"time":2}]. Text that does not parse as one JSON array ends the
					// send with KErrCorrupt.
					payload.mEvents = new JsonParser().parse("[" + new String(aCombined, "UTF-8") + "]").getAsJsonArray();
				} catch (Exception e) {
					NLog.e(KTag, "execute - unreadable pages: " + e.getMessage());
					mObserver.onComplete(JJsonLogFileSender.this, TError.KErrCorrupt);
					return;
				}
				// The combiner reports on the main thread, which must not do network I/O.
				new Thread(new Runnable() {
					@Override
					public void run() {
						// The status returned by post becomes the observer's result, reported from
						// this worker thread rather than the main thread.
						mObserver.onComplete(JJsonLogFileSender.this, post(new Gson().toJson(payload)));
					}
				}).start();
			}
		}, mFilename + "[\\.][0-9]+", new JJsonFormat().separator()).execute();
	}

	/**
	 * Returns KErrNone for any 2xx status and KErrGeneral for any other status. Any exception,
	 * including one while writing the body or reading the response, gives KErrCouldNotConnect.
	 */
	private TError post(String aJson) {
		HttpURLConnection conn = null;
		try {
			Map<String, String> headers = new HashMap<String, String>();
			headers.put("Content-Type", "application/json");
			// The body below is always gzipped, so this header must stay in step with the
			// JGzipHandler call.
			headers.put("Content-Encoding", "gzip");
			if (mAuth != null) {
				headers.put("Analytics-Auth", mAuth);
			}
			if (mExtraAuth.length() > 0) {
				headers.put("Analytics-Extra-Auth", mExtraAuth);
			}
			conn = NNetUtils.PrepareHttpPostL(mUrl, KConnectTimeout, KReadTimeout, headers);
			OutputStream out = conn.getOutputStream();
			out.write(JGzipHandler.Compress(aJson.getBytes("UTF-8")));
			out.close();
			int status = conn.getResponseCode();
			NLog.d(KTag, "post - status: " + status);
			return status >= 200 && status < 300 ? TError.KErrNone : TError.KErrGeneral;
		} catch (Exception e) {
			NLog.e(KTag, "post - " + e.getMessage());
			return TError.KErrCouldNotConnect;
		} finally {
			// Disconnects on every path once a connection was prepared, including after an
			// exception.
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * Read when the payload is built in the combiner's callback, so a change made after that point
	 * does not reach the current send.
	 */
	public void setUserId(String aUserId) {
		mUserId = aUserId;
	}

	public void setAdvertId(String aAdvertId) {
		mAdvertId = aAdvertId;
	}

	public void setDeviceId(String aDeviceId) {
		mDeviceId = aDeviceId;
	}

	public String getExtraAuth() {
		return mExtraAuth;
	}

	public void setExtraAuth(String aExtraAuth) {
		mExtraAuth = aExtraAuth;
	}

	public void setAuth(String aAuth) {
		mAuth = aAuth;
	}
}
