/*
 * Contract for turning the two kinds of tracked events into log-file text, with a separator that
 * the writer puts between consecutive events.
 */
package id.co.raltatec.android.tracker;

import id.co.raltatec.android.tracker.model.SLogEvent;
import id.co.raltatec.android.tracker.model.SMgLogEvent;

/**
 * Turns log events into text for the log file; separator() goes between two events.
 */
public interface ILogFormatter {
	String separator();

	String format(SLogEvent event);

	/**
	 * @return the text to write, or null or "" to write nothing.
	 */
	String format(SMgLogEvent event);
}
