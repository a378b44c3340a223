/*
 * Formats each event as a compact JSON object through Gson.
 */
package id.co.raltatec.android.tracker;

import com.google.gson.Gson;

import id.co.raltatec.android.tracker.model.SLogEvent;
import id.co.raltatec.android.tracker.model.SMgLogEvent;

/**
 * Writes each event as one JSON object, with a comma between two events, so the pages joined
 * with commas and put in brackets make a JSON array.
 */
public class JJsonFormat implements ILogFormatter {

	/**
	 * One Gson instance serves every event; Gson leaves out null fields by default, so an event
	 * without a value or info carries no such keys.
	 */
	private final Gson mGson = new Gson();

	@Override
	public String separator() {
		// JJsonLogFileSender passes this same separator to its file combiner, so pages and events
		// share one delimiter.
		return ",";
	}

	@Override
	public String format(SLogEvent event) {
		return mGson.toJson(event);
	}

	@Override
	public String format(SMgLogEvent event) {
		return mGson.toJson(event);
	}
}
