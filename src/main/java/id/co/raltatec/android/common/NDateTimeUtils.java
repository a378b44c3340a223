package id.co.raltatec.android.common;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Provider for date-time specific behaviors
 *
 */
public final class NDateTimeUtils {
	
	private NDateTimeUtils() {
		
	}
	
	/**
	 * Get current date/time in ms.
	 * 
	 * @return Date/Time in ms.
	 */
	public static long GetCurrentDateTime() {
		Calendar c = Calendar.getInstance();
		return c.getTimeInMillis();			
	}

	/**
	 * Get current date/time in string format.
	 * 
	 * @param aDateTimeFormat The date/time format
	 * 
	 * @return Date/Time in string form
	 */
	public static String GetCurrentDateTime(String aDateTimeFormat) {
		
		final SimpleDateFormat sdf;
		try {
			// The pattern is applied with the default locale and time zone. A null pattern throws
			// a NullPointerException, which is not caught.
			sdf = new SimpleDateFormat(aDateTimeFormat);			
		} catch (IllegalArgumentException ex) {
			// An invalid pattern gives an empty string, not an exception.
			return "";			
		}
		
		return sdf.format(Calendar.getInstance().getTime());
	}

}
