/*
 * Reads a list of internal-storage files one after another, each with its own
 * JAsyncFileReaderTask, and passes every chunk to an MFilesTravellerObserver along with the file's
 * index. The next task starts only from the previous task's onFinish, so files are read in order
 * and the shared iProcessedIndex names the file being read. A non-empty separator is sent as its
 * own chunk before each file after the first.
 */
package id.co.raltatec.android.file;

import android.content.Context;

import id.co.raltatec.android.common.NFileUtils;
import id.co.raltatec.android.common.NLog;
import id.co.raltatec.android.common.TError;

import java.io.File;

public class JFilesTraveller {
	
	private static final String KTag = "JFilesTraveller";
	
	private MFilesTravellerObserver iObserver;
	private String[] iFilenames;
	private String iSeparator;
	private Context iContext;
	private final int KStreamBufSize = 512;
	private int iProcessedIndex = 0;	

	public JFilesTraveller(Context aContext, 
			MFilesTravellerObserver aObserver, 
			String[] aFilenames, 
			String aSeparator) {
		this.iContext = aContext;
		this.iObserver = aObserver;
		this.iFilenames = aFilenames;
		this.iSeparator = aSeparator;
	}
	
	public JFilesTraveller(Context aContext, 
			MFilesTravellerObserver aObserver, 
			String aPattern,
			String aSeparator) {
		this.iContext = aContext;
		this.iObserver = aObserver;
		// Names are taken only once, here, so files created after construction are not visited.
		File[] files = NFileUtils.FilterFiles(aContext, aPattern, null);
		this.iFilenames = getListOfFilenames(files);
		this.iSeparator = aSeparator;		
	}
	
	private static String[] getListOfFilenames(File[] aFiles) {
		if(aFiles == null)
			return null;
		String[] ls = new String[aFiles.length];
		for(int i = 0; i < ls.length; i++) {
			ls[i] = aFiles[i].getName();
			NLog.d(KTag, "getListOfFilenames - file: " + ls[i]);
		}		
		return ls;
	}
	
	private final MAsyncFileReaderObserver iFileReaderObserver = new MAsyncFileReaderObserver() {
		
		@Override
		public void onStart(JAsyncFileReaderTask aTask) {
			NLog.d(KTag, "We are starting!");
			// invoke an event for separator as the separator between
			// the current file and the last file has been gone through
			if(iObserver != null) {
				// Index 0 is the first file and has no file before it. With files a, b and c, the
				// observer receives a's chunks, the separator, b's chunks, the separator, then c's
				// chunks.
				if(iProcessedIndex > 0) {
					if(iSeparator != null) {
						if(iSeparator.length() > 0) {
							iObserver.onTravelling(JFilesTraveller.this, 
									iProcessedIndex, 
									iSeparator.getBytes(),
									iSeparator.length());
						}
					}					
				}
			} // end of if
		}

		@Override
		public void onReading(JAsyncFileReaderTask aTask, byte[] aData, int aLength) {
			NLog.d(KTag, "onReading - aLength: " + aLength);
			if(iObserver != null) {
				iObserver.onTravelling(JFilesTraveller.this, iProcessedIndex, aData, aLength);
			}
			NLog.d(KTag, "onReading: " + new String(aData, 0, aLength));
		}

		@Override
		public void onFinish(JAsyncFileReaderTask aTask, TError aResult) {
			NLog.d(KTag, "We are done with error: " + aResult.toString());
			// The per-file result is only logged, so a failed file still lets the next one run,
			// and the walk ends with KErrNone. With three files, indexes 0 and 1 each start the
			// next task, and index 2 ends the walk.
			if(iProcessedIndex < (iFilenames.length - 1)) {
				iProcessedIndex++;
				execute(iProcessedIndex, KStreamBufSize);
			} 
			else {
				if(iObserver != null)
				iObserver.onFinish(JFilesTraveller.this, TError.KErrNone);
			} // end of if
		}
	};
	
	public void execute() {
		if(this.iObserver != null)
			this.iObserver.onStart(this);
		// onStart fires before this check, so for a null or empty list the observer sees onStart
		// followed by onFinish with KErrArgument.
		if(this.iFilenames == null || this.iFilenames.length == 0) {
			if(this.iObserver != null)
				this.iObserver.onFinish(this, TError.KErrArgument);
			return;
		}
		this.iProcessedIndex = 0;
		this.execute(this.iProcessedIndex, this.KStreamBufSize);
	}
	
	private void execute(int aIndex, int aBufSize) {
		if(aIndex >= this.iFilenames.length) {
			if(this.iObserver != null) {
				this.iObserver.onFinish(this, TError.KErrNotFound);
				return;
			}			
		}
		JAsyncFileReaderTask t = new JAsyncFileReaderTask(this.iContext, 
				this.iFileReaderObserver, 
				this.iFilenames[aIndex],
				aBufSize);
		t.execute();
	}
	
}
