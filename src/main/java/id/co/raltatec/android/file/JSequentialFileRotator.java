package id.co.raltatec.android.file;

import android.content.Context;

import id.co.raltatec.android.common.NFileUtils;
import id.co.raltatec.android.common.NLog;
import id.co.raltatec.android.common.TError;

import java.io.File;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Keeps at most mMaxRotation numbered copies, with name.1 the newest. With a max of 3 and .1 to .3
 * present, .3 is deleted, .2 becomes .3, .1 becomes .2, and the file becomes .1.
 */
public class JSequentialFileRotator implements IFileRotator {
	
	private static final String KTag = "JSequentialFileRotator";
	
	private static Lock mRotateMutex = new ReentrantLock();	
	protected Context mContext;
	private int mMaxRotation;
	
	public JSequentialFileRotator(Context aContext, int aMaxRotation) {
		this.mContext = aContext;
		this.mMaxRotation = aMaxRotation;
	}
	
	@Override
	public TError rotate(String aFilename) {
		TError result = TError.KErrNone;	
		// Checked before taking the lock.
		if(!NFileUtils.IsExist(this.mContext, aFilename)) {
			return TError.KErrNotFound;
		} // end of if		
		// Turns each dot into a dot-only character class for the regex. "app.log" becomes
		// "app[\.]log", so the pattern matches "app.log.12".
		String replacedDot = aFilename.replaceAll("[\\.]", "[\\\\.]");
		NLog.d(KTag, "rotate - replacedDot: " + replacedDot);
		// The lock is static, so rotations by all instances of this class are serialised. The
		// time-based rotator has a lock of its own.
		mRotateMutex.lock();
		NLog.d(KTag, "rotate - lock acquired");
		File[] filteredFiles = NFileUtils.FilterFiles(this.mContext, 
				replacedDot + "[\\.][0-9]+", 
				FileSorter.BasedOnRotationIndex(FileSorter.KDirectionDesc));
		String[] filenames = new String[filteredFiles.length];
		for(int i = 0; i < filenames.length; i++)
			filenames[i] = filteredFiles[i].getName();
		// rearrange any indexes which might have been jammed up before
		NLog.d(KTag, "Rearrange indexes");
		String targetName;
		// The list is in descending index order, so it is given indexes n, n-1, …, 1. The highest
		// index ends up equal to the file count. It is walked from the lowest index up, so each
		// target index is free when a file moves into it.
		for(int i = filenames.length - 1; i >= 0; i--) {
			targetName = aFilename + "." + (filenames.length - i);
			if(!filenames[i].equals(targetName)) {
				NLog.d(KTag, "renaming from " + filenames[i] + " to: " + targetName + "...");
				NFileUtils.RenameFileInInternalStorage(this.mContext, 
						filenames[i], 
						targetName);
				filenames[i] = targetName;	
			} // end of if
		} // end of for
		for(int i = 0; i < filenames.length; i++) {
			int rotationIndex = Integer.parseInt(
					filenames[i].substring(
							filenames[i].lastIndexOf('.') + 1));
			// Indexes at or above the max are dropped because the shift below adds one to every
			// survivor.
			if(rotationIndex >= this.mMaxRotation) {
				NFileUtils.DeleteFromInternalStorage(this.mContext, filenames[i]);
				filenames[i] = null;
			} // end if
		} // end of for
		NLog.d(KTag, "Start rotating");
		// Goes from the highest index down, so each target index is freed before the next file
		// moves into it.
		for(String each: filenames) {
			if(each != null) {
				int rotationIndex = Integer.parseInt(
						each.substring(each.lastIndexOf('.') + 1));
				targetName = aFilename + "." + (rotationIndex + 1);
				NLog.d(KTag, "renaming from " + each + " to: " + targetName + "...");
				NFileUtils.RenameFileInInternalStorage(this.mContext, 
						each, 
						targetName);
			} // end of if
		} // end of for
		// now rename the main file
		NFileUtils.RenameFileInInternalStorage(this.mContext, aFilename, aFilename + ".1");		
		mRotateMutex.unlock();
		NLog.d(KTag, "rotate - lock released");
		return result;
	}

}
