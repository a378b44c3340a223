/*
 * Implements ILogWriter by writing each event to NLog at debug level under the tag given at
 * construction. Every overload first asks LogConfig whether debug logging is on and returns
 * without formatting when it is off. Map entries are appended as tab-prefixed "key : value" lines,
 * entries with null keys are skipped, and null values print as "null". flush does nothing because
 * nothing is buffered.
 */
package id.co.raltatec.android.log;

import android.content.Context;

import id.co.raltatec.android.common.NLog;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CodeDebugger implements ILogWriter {

	private final String mTag;
	private final Context mContext;

	public CodeDebugger(Context aContext, String aTag) {
		mContext = aContext;
		mTag = aTag;
	}

	/**
	 * Each call also makes LogConfig's shared context this writer's context; the flag itself is
	 * read from the manifest once and cached.
	 */
	public boolean getDebugState() {
		return LogConfig.getInstance(mContext).getDebugState();
	}

	@Override
	public void flush() {
		//do nothing
	}

	@Override
	public void log(String logName) {

		if (!getDebugState())
			return;

		NLog.d(mTag, logName);
		
	}

	@Override
	public void log(String logName, double aValue) {

		if (!getDebugState())
			return;
		
		NLog.d(mTag, logName + " : " + String.valueOf(aValue));
	}

	@Override
	public void log(String logName, double aValue, Map<String, String> parameters) {
		
		if (!getDebugState())
			return;

		// For example, "buy", 2.0 and {sku=a} produce "buy : 2.0\tsku : a\n".
		String toBeLogged = logName + " : " + String.valueOf(aValue);

		// parameters must not be null, or entrySet throws.
		Iterator<Map.Entry<String, String>> it = parameters.entrySet().iterator();
		while (it.hasNext()) {
			  Map.Entry<String, String> entry = it.next();
				String key = entry.getKey();
				if (key==null) continue;
				String value = entry.getValue();
				toBeLogged = toBeLogged + "\t" + key + " : " + ((value==null)?"null":value) + "\n";
		}

		NLog.d(mTag, toBeLogged);
	}

	@Override
	public void log(String logName, Map<String, String> parameters) {

		if (!getDebugState())
			return;

		String toBeLogged = logName;

		Iterator<Map.Entry<String, String>> it = parameters.entrySet().iterator();
		while (it.hasNext()) {
			  Map.Entry<String, String> entry = it.next();
				String key = entry.getKey();
				if (key==null) continue;
				String value = entry.getValue();
				toBeLogged = toBeLogged + "\t" + key + " : " + ((value==null)?"null":value) + "\n";
		}

		NLog.d(mTag, toBeLogged);
	
	}

	/**
	 * params, user and items, and every map inside items, must be non-null. Section lines are
	 * appended straight after the value, so "buy", 2.0 and params {sku=a} give "buy : 2.0params:
	 * \tsku : a\n".
	 */
	@Override
	public void log(String logName, double aValue, Map<String, Object> params, Map<String, Object> user, List<Map<String, Object>> items) {

		if (!getDebugState())
			return;

		String toBeLogged = logName + " : " + String.valueOf(aValue);

		Iterator<Map.Entry<String, Object>> it = params.entrySet().iterator();
		while (it.hasNext()) {
			  Map.Entry<String, Object> entry = it.next();
				String key = entry.getKey();
				if (key==null) continue;
				Object value = entry.getValue();
				toBeLogged = toBeLogged + "params: \t" + key + " : " + ((value==null)?"null":value) + "\n";
		}

		it = user.entrySet().iterator();
		while (it.hasNext()) {
			  Map.Entry<String, Object> entry = it.next();
				String key = entry.getKey();
				if (key==null) continue;
				Object value = entry.getValue();
				toBeLogged = toBeLogged + "user: \t" + key + " : " + ((value==null)?"null":value) + "\n";
		}

		for (Map<String, Object> item : items) {
			it = item.entrySet().iterator();
			while (it.hasNext()) {
				  Map.Entry<String, Object> entry = it.next();
					String key = entry.getKey();
					if (key==null) continue;
					Object value = entry.getValue();
					toBeLogged = toBeLogged + "item: \t" + key + " : " + ((value==null)?"null":value) + "\n";
			}
		}

		NLog.d(mTag, toBeLogged);
	}
	
}
