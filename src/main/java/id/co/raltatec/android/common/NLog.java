/*
 * Wraps android.util.Log so each level writes only while one shared static flag is on; each
 * overload forwards its tag, message and throwable unchanged. Logging starts disabled, and
 * turnLogOn and turnLogOff switch it for every caller in the process at once.
 */
package id.co.raltatec.android.common;

import android.util.Log;

/**
 * Log class to tailor the SDK specific log entries.
 */
public class NLog {
	
	/**
	 * Starts false, so nothing is written until turnLogOn is called.
	 */
	private static boolean IS_LOG_ENABLED = false;
	
	// Debug
	public static void d(String tag, String msg) {
		// The flag is checked on each call, but callers still build the message string even when
		// logging is off.
		if (IS_LOG_ENABLED)
			Log.d(tag, msg);
	}

	public static void d(String tag, String msg, Throwable tr) {
		if (IS_LOG_ENABLED)
			Log.d(tag, msg, tr);
	}

	// Error
	public static void e(String tag, String msg) {
		if (IS_LOG_ENABLED)
			Log.e(tag, msg);
	}
	
	public static void e(String tag, String msg, Throwable tr) {
		if (IS_LOG_ENABLED)
			Log.e(tag, msg, tr);
	}

	// Info
	public static void i(String tag, String msg) {
		if (IS_LOG_ENABLED)
			Log.i(tag, msg);
	}
	
	public static void i(String tag, String msg, Throwable tr) {
		if (IS_LOG_ENABLED)
			Log.i(tag, msg, tr);
	}
	
	// Verbose
	public static void v(String tag, String msg) {
		if (IS_LOG_ENABLED)
			Log.v(tag, msg);
	}

	public static void v(String tag, String msg, Throwable tr) {
		if (IS_LOG_ENABLED)
			Log.v(tag, msg, tr);
	}
	
	// Warning
	public static void w(String tag, String msg) {
		if (IS_LOG_ENABLED)
			Log.w(tag, msg);
	}
	
	public static void w(String tag, String msg, Throwable tr) {
		if (IS_LOG_ENABLED)
			Log.w(tag, msg, tr);
	}

	// What a Terrible Failure
	
	public static void wtf(String tag, String msg) {
		if (IS_LOG_ENABLED)
			Log.wtf(tag, msg);
	}
	
	public static void wtf(String tag, String msg, Throwable tr) {
		if (IS_LOG_ENABLED)
			Log.wtf(tag, msg, tr);
	}
	
	/**
	 * Turns the logging off
	 */
	public static void turnLogOff() {
		IS_LOG_ENABLED = false;
	}
	
	/**
	 * Turns the logging on
	 */
	public static void turnLogOn() {
		IS_LOG_ENABLED = true;
	}

}
