/*
 * Queues every write, flush and forced send onto one background thread, so they run one at a time
 * in the order they were submitted. A static HTTP semaphore is taken at the start of each queued
 * task. If no rotation happened, the task frees it. If a send was started, the sender's completion
 * callback frees it, so no later task can touch page files while a send is in progress. After each
 * write, the rotation flag decides whether to send. A successful send deletes the page files. The
 * session id is created from the current time when first needed and is cleared after a send that
 * asked to end the session.
 */
package id.co.raltatec.android.tracker;

import android.content.Context;

import id.co.raltatec.android.common.NFileUtils;
import id.co.raltatec.android.common.NLog;
import id.co.raltatec.android.common.TError;
import id.co.raltatec.android.file.IFileRotator;
import id.co.raltatec.android.tracker.model.SLogEvent;
import id.co.raltatec.android.tracker.model.SMgLogEvent;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

/**
 * A rotating file writer that runs its writes on one background thread. It sends the rotated
 * page files through JJsonLogFileSender.
 */
public class JRaltatecTracker extends JRotatingLogToFileWriter {

	private final static String KTag = "JRaltatecTracker";
    /**
     * Session status codes passed to the sender; sends triggered by rotation always use
     * SESSION_RETURNING, while forceSend uses whatever the caller gives.
     */
    public static byte SESSION_FIRST_INSTALL = 1;
    public static byte SESSION_SECOND_VISIT = 2;
    public static byte SESSION_RETURNING = 0;
	/**
	 * The permit taken in a queued task is freed from the observer below; a semaphore, unlike a
	 * lock, allows release by a different thread than the one that acquired it.
	 */
	private static Semaphore mHttpMutex = new Semaphore(1);
	private JJsonLogFileSender mLogSender;
	private long mSessionId;
    /**
     * One thread, so queued tasks run strictly in submission order.
     */
    ExecutorService service = Executors.newFixedThreadPool(1);
    // end the session once the pending send completes
    private boolean mEndSessionAfterSend = false;
	
	private MJsonLogFileSenderObserver mHttpObserver = new MJsonLogFileSenderObserver() {
		@Override
		public void onComplete(JJsonLogFileSender httpTask, TError error) {
			// on success, delete the sent paging files
			NLog.d(KTag, "mHttpObserver::onComplete - error: " + error.Number());
			// Pages are deleted only on success; after an error they stay on disk and go out with
			// the next send.
			if(error == TError.KErrNone){
				unsafeFlush();
			}
			// Freeing the permit lets the next queued task, which may be blocked in acquire,
			// continue.
			mHttpMutex.release();

            if (mEndSessionAfterSend) {
                endSession();
                mEndSessionAfterSend = false;
            }
            NLog.d(KTag, "Lock released");
		}
	}; 
	
	//code will be called in the executor thread, so need to be careful/thread safe
	private class WriteToFileRunnable implements Runnable {
		private final Runnable mWrite;
	    
		public WriteToFileRunnable(Runnable aWrite) {
			mWrite = aWrite;
	    }

		@Override
		public void run() {
            NLog.d(KTag, "Thread.currentThread().getId(): " + Thread.currentThread().getId());
            NLog.d(KTag, "Requesting lock");
	    	// Blocks the executor thread while a send is pending, so every later write waits
	    	// behind it.
	    	mHttpMutex.acquireUninterruptibly();
            NLog.d(KTag, "Lock acquired");
	    	mWrite.run();

	        //if file rotation occurs, send the log
	    	if (isRotated()) {
                NLog.d(KTag, "Rotation occurs. Sending log");
                // The id is created lazily, so a send without startSession still carries a
                // non-zero session id.
                if (mSessionId == 0) mSessionId = System.currentTimeMillis();
				// The permit is not freed on this path; mHttpObserver frees it when the send
				// completes.
				mLogSender.execute(SESSION_RETURNING, mSessionId);
	    	}else{
	    		// if file rotation does not occur, don't send the log
                NLog.d(KTag, "Rotation does NOT occur. Not sending log");
	    		mHttpMutex.release();
                NLog.d(KTag, "Lock released");
	    	}
	    }
	}
	
	public JRaltatecTracker(Context context, String filename, ILogFormatter formatter, long pageBreakSize, IFileRotator rotator, String url) {
		super(context.getApplicationContext(), filename, formatter, pageBreakSize, rotator);
		
		mLogSender = new JJsonLogFileSender(context.getApplicationContext(), filename, url, mHttpObserver);
    }
	
	public JRaltatecTracker(Context context, String filename, ILogFormatter formatter, long pageBreakSize, IFileRotator rotator, String url, int nSessionEstablishmentType, String aUserId, String aBIToolName, String aGameName) {
		super(context.getApplicationContext(), filename, formatter, pageBreakSize, rotator);
		
		mLogSender = new JJsonLogFileSender(context.getApplicationContext(), filename, url, nSessionEstablishmentType, aUserId, aBIToolName, aGameName, mHttpObserver);
    }

	
	@Override
	protected synchronized void writeToFile(final SLogEvent event) {
		service.submit(new WriteToFileRunnable(new Runnable() {
			@Override
			public void run() {
				// Goes to JRotatingLogToFileWriter, which appends, checks the size and sets the
				// rotation flag that WriteToFileRunnable reads next.
				JRaltatecTracker.super.writeToFile(event);
			}
		}));
	}

	@Override
	protected synchronized void writeToFile(final SMgLogEvent event) {
		service.submit(new WriteToFileRunnable(new Runnable() {
			@Override
			public void run() {
				JRaltatecTracker.super.writeToFile(event);
			}
		}));
	}
	
	/**
	 * Queued like the writes, so it waits for a running send to end.
	 */
	@Override
	public void flush() {
		service.submit(new Runnable() {
			@Override
			public void run() {
				mHttpMutex.acquireUninterruptibly();
				unsafeFlush();
				mHttpMutex.release();
			}
		});
	}
	
	/**
	 * Takes no lock of its own; both callers hold mHttpMutex. The regex needs a dot and at least
	 * one digit after the name: for "events" it accepts "events.1" or "events.12" but not the live
	 * file "events".
	 */
	private void unsafeFlush() {
		//delete paging files
        for (File f : NFileUtils.FilterFiles(mContext, mFilename + "[\\.][0-9]+", null)) {
        	NLog.d(KTag, "unsafeFlush - deleting: " + f.getName());
			NFileUtils.DeleteFromInternalStorage(mContext, f.getName());
        }
	}
	
	public void forceSend(final byte aSessionStatus, boolean aEndSession) {
        // Set before the task is queued, so it applies to the send this call starts.
        this.mEndSessionAfterSend = aEndSession;
		service.submit(new Runnable() {

			@Override
			public void run() {
				// wait for a running send, whose end deletes every page, before rotating
				mHttpMutex.acquireUninterruptibly();
				// force rotate
				forceRotate();
                NLog.d(KTag, "Force Send Log");
                if (mSessionId == 0) mSessionId = System.currentTimeMillis();
				// As with rotation-triggered sends, the permit stays held until onComplete.
				mLogSender.execute(aSessionStatus, mSessionId);
			}
		});
	}
	
	public void startSession() {
		mSessionId = System.currentTimeMillis();
	}
	
	private void endSession() {
		mSessionId = 0;
	}
	
	public long getCurrentSessionId() {
		return mSessionId;
	}

	public void setUid(String aUid) {
		mLogSender.setUserId(aUid);
	}

	public boolean isLogEmpty() {
		// tryAcquire does not block; if a send holds the permit the check still runs, and only a
		// permit actually taken is released.
		boolean held = mHttpMutex.tryAcquire();
        for (File f : NFileUtils.FilterFiles(mContext, mFilename, null)) {
            NLog.d(KTag, String.format("isLogEmpty,f.getName(): %s -- f.length() : %d", f.getName(),
                    f.length()));
            // The first non-empty match answers false; all-empty files or no matches give true.
            if(f.length() > 0){
				if (held) mHttpMutex.release();
				return false;
			}
		}
		if (held) mHttpMutex.release();
		return true;
	}
	
	public void setAdvertIdAndDeviceId(String advertiserId, String deviceId){
		mLogSender.setAdvertId(advertiserId);
		mLogSender.setDeviceId(deviceId);
	}
	
	public void setExtraAuth(String auth){
		// The auth is replaced only when the new text differs from the current one.
		if(!mLogSender.getExtraAuth().contentEquals(auth)){
			mLogSender.setExtraAuth(auth);
		}
	}

	public void setAuth(String aAuth){
		mLogSender.setAuth(aAuth);
	}

}
