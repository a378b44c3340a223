/*
 * Adds size-based paging on top of the file writer. After each append it checks the live file's
 * size, asks the rotator to rotate the file once it is larger than the page size, and records
 * whether that happened. A static semaphore, shared by all instances, wraps the write-and-check,
 * flush and forced rotation, so no rotation can fall between an append and its size check. Flush
 * removes both the live file and the page files.
 */
package id.co.raltatec.android.tracker;

import android.content.Context;

import id.co.raltatec.android.common.NFileUtils;
import id.co.raltatec.android.common.NLog;
import id.co.raltatec.android.file.IFileRotator;
import id.co.raltatec.android.tracker.model.SLogEvent;
import id.co.raltatec.android.tracker.model.SMgLogEvent;

import java.io.File;
import java.util.concurrent.Semaphore;

public class JRotatingLogToFileWriter extends JLogToFileWriter {

	private final static String KTag = "JRotatingLogToFileWriter";
	private static Semaphore mRotateMutex = new Semaphore(1);
	
	private long mPageBreakSize;
	private IFileRotator mRotator;
	private boolean mIsRotated;

	public JRotatingLogToFileWriter(Context context, String filename, ILogFormatter formatter, long pageBreakSize, IFileRotator rotator) {
		super(context, filename, formatter);

		mPageBreakSize = pageBreakSize;
		mRotator = rotator;
		mIsRotated = false;
    }

	@Override
	protected void writeToFile(SLogEvent event) {
		mRotateMutex.acquireUninterruptibly();
		
		super.writeToFile(event);
		rotateIfFull();
		
		mRotateMutex.release();
	}

	@Override
	protected void writeToFile(SMgLogEvent event) {
		mRotateMutex.acquireUninterruptibly();

		super.writeToFile(event);
		rotateIfFull();

		mRotateMutex.release();
	}

	private void rotateIfFull() {
        //rotate the file if required
        if (NFileUtils.GetFileSize(mContext, mFilename) > mPageBreakSize) {
        	mRotator.rotate(mFilename);
        	// Reflects only the most recent write. JRaltatecTracker reads it right after each
        	// write to decide whether to send.
        	mIsRotated = true;
        }else{
        	mIsRotated = false;
        }
	}
	
	protected boolean isRotated() {
		return mIsRotated;
	}
	
	@Override
	public void flush() {
		mRotateMutex.acquireUninterruptibly();
		
		super.flush();
        
		//delete paging files
            for (File f : NFileUtils.FilterFiles(mContext, mFilename + "[\\.][0-9]*", null)) {
        	NLog.d(KTag, "flush - deleting: " + f.getName());
			NFileUtils.DeleteFromInternalStorage(mContext, f.getName());
        }
        
		mRotateMutex.release();
	}
	
	protected void forceRotate() {
		// Rotates without a size check and leaves mIsRotated unchanged.
		mRotateMutex.acquireUninterruptibly();
		
		NLog.d(KTag, "rotating - force rotate: " + mFilename);
        mRotator.rotate(mFilename);
		
		mRotateMutex.release();
	}

}
