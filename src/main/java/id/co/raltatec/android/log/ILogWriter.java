/*
 * Declares a log sink: a message with an optional numeric value and string map, a richer form with
 * param, user and item maps, and flush.
 */
package id.co.raltatec.android.log;

import java.util.List;
import java.util.Map;

public interface ILogWriter {
	void flush();

	void log(String message);

	void log(String message, double value);

	void log(String message, Map<String, String> additionalInfo);

	void log(String message, double value, Map<String, String> additionalInfo);

	void log(String message, double value, Map<String, Object> params, Map<String, Object> user, List<Map<String, Object>> items);
}
