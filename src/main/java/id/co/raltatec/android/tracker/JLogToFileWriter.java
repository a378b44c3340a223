/*
 * Turns log calls into timestamped events and appends each one, formatted, to a single file in
 * internal storage. Every log overload drops null or empty messages, and the map-taking overloads
 * fall back to a simpler overload when the map is null or empty. All paths end in one of the two
 * writeToFile overloads. A static semaphore, shared by every instance, serializes these appends
 * and the file deletion done by flush. The SMgLogEvent path formats the text before taking the
 * lock and writes nothing when the formatter returns null or empty text.
 */
package id.co.raltatec.android.tracker;

import android.content.Context;

import id.co.raltatec.android.common.NDateTimeUtils;
import id.co.raltatec.android.common.NFileUtils;
import id.co.raltatec.android.common.NLog;
import id.co.raltatec.android.log.ILogWriter;
import id.co.raltatec.android.tracker.model.SLogEvent;
import id.co.raltatec.android.tracker.model.SMgLogEvent;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;

public class JLogToFileWriter implements ILogWriter {

	protected String mFilename;
	protected Context mContext;
	private ILogFormatter mFormatter;
	
	private final static String KTag = "JLogToFileWriter";
	/**
	 * Static, so it has one permit for all instances: writers for different files also wait on
	 * each other.
	 */
	private static Semaphore mWriteMutex = new Semaphore(1);

	public JLogToFileWriter(Context context, String filename, ILogFormatter formatter) {
		mContext = context;
		mFilename = filename;
		mFormatter = formatter;
    }
	@Override
	public void log(String message) {		
		if (message == null) {
			return;
		}
		if (message.length() == 0) {
			return;
		}
		
		SLogEvent logEvent = new SLogEvent(NDateTimeUtils.GetCurrentDateTime(), message);
		writeToFile(logEvent);
	}

	@Override
	public void log(String message, double value) {		
		if (message == null) {
			return;
		}
		if (message.length() == 0) {
			return;
		}
		
		SLogEvent logEvent = new SLogEvent(NDateTimeUtils.GetCurrentDateTime(), message, value);
		writeToFile(logEvent);
	}

	@Override
	public void log(String message, Map<String, String> additionalInfo) {
		if (message == null) {
			return;
		}
		if (message.length() == 0) {
			return;
		}
		
		// A null or empty map gives the same event as log(message), so no empty additional-info
		// section is built.
		if (additionalInfo == null) {
			log(message);
			return;
		}else if (additionalInfo.size() == 0) {
			log(message);
			return;
		}
		
		SLogEvent logEvent = new SLogEvent(NDateTimeUtils.GetCurrentDateTime(), message, additionalInfo);
		writeToFile(logEvent);
	}

	@Override
	public void log(String message, double value, Map<String, String> additionalInfo) {
		if (message == null) {
			return;
		}
		if (message.length() == 0) {
			return;
		}
		
		// Same fallback as above, but it keeps the value by going through log(message, value).
		if (additionalInfo == null) {
			log(message, value);
			return;
		}else if (additionalInfo.size() == 0) {
			log(message, value);
			return;
		}
		
		SLogEvent logEvent = new SLogEvent(NDateTimeUtils.GetCurrentDateTime(), message, value, additionalInfo);
		writeToFile(logEvent);
	}

	@Override
	public void log(String message, double value, Map<String,Object> params, Map<String,Object> user, List<Map<String,Object>> items) {
		if (message == null) {
			return;
		}
		if (message.length() == 0) {
			return;
		}
		
		// Unlike the other overloads, null maps are passed through here. The event goes to the
		// SMgLogEvent overload of writeToFile.
		SMgLogEvent mgLogEvent = new SMgLogEvent(NDateTimeUtils.GetCurrentDateTime(), message, value, params, user, items);
		writeToFile(mgLogEvent);
	}

	@Override
	public void flush() {
		// Taken with the same lock as the appends, so a delete cannot land in the middle of a
		// write.
		mWriteMutex.acquireUninterruptibly();
        //delete the file
        NLog.d(KTag, "flush - deleting: " + mFilename);
		NFileUtils.DeleteFromInternalStorage(mContext, mFilename);
		mWriteMutex.release();
	}
	
	protected void writeToFile(SLogEvent event) {
		mWriteMutex.acquireUninterruptibly();
		try {
			NLog.d(KTag, "writeToFile - lock acquired");
			
	    	String sLog = "";
	    	// The separator goes only between entries: on an empty or missing file the text is
	    	// just the formatted event, otherwise it is separator plus event.
	    	if (NFileUtils.GetFileSize(mContext, mFilename) > 0) {
	    		sLog += mFormatter.separator();
	    	}
	    	//compose the log text
	    	sLog += mFormatter.format(event);
	    	
	    	NLog.d(KTag, "writeToFile - text: " + sLog);
			NFileUtils.SaveToInternalStorage(mContext, mFilename, sLog, true);
		} catch (Exception e) {
			NLog.d(KTag, "writeToFile - Exception : " + e.getMessage());
			e.printStackTrace();
		} finally {
			mWriteMutex.release();
			NLog.d(KTag, "writeToFile - lock released");
		}
	}

	protected void writeToFile(SMgLogEvent event) {
		// Formatting happens outside the lock, so a slow or failing formatter does not hold up
		// other writers.
		try {
	    	//compose the log text
	    	String sLog = mFormatter.format(event);
	    		    	
	    	// With no text, the method returns before taking the lock and leaves the file
	    	// untouched.
	    	if (sLog == null) {
	    		return;
	    	}else if (sLog.isEmpty()) {
	    		return;
	    	}
			
			mWriteMutex.acquireUninterruptibly();
			NLog.d(KTag, "writeToFile - lock acquired");
			// The inner finally frees the permit before any exception reaches the outer catch,
			// which only logs it.
			try {
				String strLog = "";
				if (NFileUtils.GetFileSize(mContext, mFilename) > 0) {
					strLog += mFormatter.separator();
				}

				strLog += sLog;
				NLog.d(KTag, "writeToFile - text: " + strLog);
				NFileUtils.SaveToInternalStorage(mContext, mFilename, strLog, true);
			} finally {
				mWriteMutex.release();
			}
			NLog.d(KTag, "writeToFile - lock released");
		} catch (Exception e) {
			NLog.d(KTag, "writeToFile - Exception : " + e.getMessage());
			e.printStackTrace();
		}
	}

}
