package id.co.raltatec.android.file;

import android.content.Context;

import id.co.raltatec.android.common.NDateTimeUtils;
import id.co.raltatec.android.common.NFileUtils;
import id.co.raltatec.android.common.NLog;
import id.co.raltatec.android.common.TError;

import java.io.File;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * This file rotator rotates the file by appending the current date time
 * to its name: <file>.<current date time>
 * 
 * @usage
 * <code>
 * <pre>
 * 		rotator = new JTimeBasedFileRotator(this.getContext(), 10);
 * 		rotator.rotate("myappname.log");
 * </pre>
 * </code>
 *
 */
public class JTimeBasedFileRotator implements IFileRotator {
	
	private static final String KTag = "JTimeBasedFileRotator";

	/**
	 * Static, so it serialises rotations across instances of this class only.
	 */
	private static Lock mRotateMutex = new ReentrantLock();	
	protected Context mContext;
	private int mMaxRotation;
	
	public JTimeBasedFileRotator(Context aContext, int aMaxRotation) {
		this.mContext = aContext;
		this.mMaxRotation = aMaxRotation;
	}
	
	@Override
	public TError rotate(String aFilename) {
		TError result = TError.KErrNone;	
		// Returns before the lock is taken when there is nothing to rotate.
		if(!NFileUtils.IsExist(this.mContext, aFilename)) {
			return TError.KErrNotFound;
		} // end of if		
		String replacedDot = aFilename.replaceAll("[\\.]", "[\\\\.]");
		NLog.d(KTag, "rotate - replacedDot: " + replacedDot);
		mRotateMutex.lock();
		NLog.d(KTag, "rotate - lock acquired");		
		// Renamed before listing, so the newly rotated file counts toward the limit.
		NFileUtils.RenameFileInInternalStorage(this.mContext, aFilename, aFilename + "." + NDateTimeUtils.GetCurrentDateTime());
		// Only names ending in a dot and digits match, so a rotated name counts only if its
		// date-time suffix is all digits.
		File[] rotatedFiles = NFileUtils.FilterFiles(this.mContext, 
				replacedDot + "[\\.][0-9]+", 
				FileSorter.BasedOnLastModifiedTime(FileSorter.KDirectionAsc));
		// delete the oldest files beyond the maximum rotation count
		if(rotatedFiles.length > this.mMaxRotation) {
			// Sorted oldest first, so the excess at the start is removed. With a max of 10 and 12
			// matches, the two oldest are deleted.
			for(int i = 0; i < (rotatedFiles.length - this.mMaxRotation); i++)
				NFileUtils.DeleteFromInternalStorage(this.mContext, rotatedFiles[i].getName());
		} // end of if
		mRotateMutex.unlock();
		NLog.d(KTag, "rotate - lock released");
		return result;
	}

}
