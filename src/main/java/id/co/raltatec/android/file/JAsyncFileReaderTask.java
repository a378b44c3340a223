/*
 * Reads one file from the application's internal storage on a background thread and streams it to
 * an observer in chunks of a size the caller chooses. The observer gets onStart before the work
 * begins and onReading for each chunk from the worker thread. It then gets onFinish with a TError
 * code. Cancellation is checked before the file is opened and before and after every read, and
 * each check made after opening closes the stream before returning KErrCancel.
 */
package id.co.raltatec.android.file;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import id.co.raltatec.android.common.NLog;
import id.co.raltatec.android.common.TError;
import id.co.raltatec.android.common.stdc;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class JAsyncFileReaderTask extends AsyncTask<Void, Double, TError> {

	private static final String KTag = "JAsyncFileReaderTask";

	private final Context iContext;
	private final MAsyncFileReaderObserver iObserver;
	private final String iFilename;
	private final int iStreamBufSize;
	
	public JAsyncFileReaderTask(Context aContextOfTheCallee,
								MAsyncFileReaderObserver aObserver, 
								String aFilename,
								int aStreamBufSize) {
		super();
		this.iContext = aContextOfTheCallee;
		this.iObserver = aObserver;
		this.iFilename = aFilename;
		this.iStreamBufSize = aStreamBufSize;
	}

	@Override
	protected void onPreExecute() {
		NLog.d(KTag, "onPreExecute - start");
		if( this.iObserver != null ) {
			NLog.d(KTag, "onPreExecute - propagating to observer");
			this.iObserver.onStart(this);
		}
		NLog.d(KTag, "onPreExecute - exit");
	}

	@Override
	protected TError doInBackground(Void... params) {
		NLog.d(KTag, "doInBackground - start");
		// This runs before any argument test, so a task cancelled before it ran reports KErrCancel
		// even when its file name is bad.
		if( this.isCancelled() == true ) {
			return this.handleBelowGingerbreadCancel();
		}
		
		NLog.d(KTag, "doInBackground - check if file name parameter is null");
		if( this.iFilename == null )
			return TError.KErrArgument;
		
		NLog.d(KTag, "doInBackground - check the length of file name parameter: " + this.iFilename.length());
		if( this.iFilename.length() == 0 )
			return TError.KErrArgument; 
		
		FileInputStream fs = null;
		try {
			// openFileInput only works for files under the ( internal ) data
			// directory of the calling application
			NLog.d(KTag, "doInBackground - opening file: " + this.iFilename);
			fs = this.iContext.openFileInput(this.iFilename);		
			NLog.d(KTag, "doInBackground - creating stream buffer with size: " + this.iStreamBufSize);
			// One buffer is reused for every chunk. An observer that keeps data past onReading
			// must copy the first bytesRead bytes before returning, because the next pass clears
			// and refills the buffer.
			byte[] buffer = new byte[this.iStreamBufSize];
			int bytesRead = 0;
			NLog.d(KTag, "doInBackground - streaming...");
			while( true ) {
				if( this.isCancelled() == true ) {
					if( fs != null ) {
						try {
							fs.close();
						} catch (Exception e) {}
					}
					return this.handleBelowGingerbreadCancel(); 
				}
				// Cleared on every pass so bytes left from a longer previous chunk are zero.
				// Receivers still use only the first bytesRead bytes.
				stdc.memset(buffer, 0x00, buffer.length);
				// A read returns up to buffer.length bytes and returns -1 only at end of file. For
				// example, a 1000-byte file with a 512-byte buffer gives chunks of 512 and 488
				// bytes, then -1.
				bytesRead = fs.read(buffer, 0, buffer.length);
				if( bytesRead == -1 ) {
					NLog.d(KTag, "doInBackground - end of streaming");
					break;
				}
				else {
					if( this.iObserver != null ) {
						this.iObserver.onReading(this, buffer, bytesRead);
					}
				}				
				// Checking again after a chunk is delivered stops the task before another read
				// when a cancel was requested while the observer handled that chunk.
				if( this.isCancelled() == true ) {
					if( fs != null ) {
						try {
							fs.close();
						} catch (Exception e) {}
					}
					return this.handleBelowGingerbreadCancel();
				}
			}
		}
		catch(FileNotFoundException e) {
			// FileNotFoundException must be caught ahead of IOException because it is a subclass
			// of it. A missing file maps to KErrNotFound, while any other read failure maps to
			// KErrBadHandle.
			NLog.d(KTag, "doInBackground - FileNotFoundException raised with message: " + e.getMessage());
			if( fs != null ) {
				try {
					fs.close();
				} catch (Exception e1) {}
			}
			return TError.KErrNotFound;
		}
		catch(IOException e) {
			NLog.d(KTag, "doInBackground - IOException raised with message: " + e.getMessage());
			if( fs != null ) {
				try {
					fs.close();
				} catch (Exception e1) {}
			}
			return TError.KErrBadHandle;
		}
		// After a normal end of file the stream is closed here. Only a failing close changes the
		// result, to KErrBadDescriptor.
		if( fs != null ) {
			try {
				fs.close();
			} catch (Exception e) {
				return TError.KErrBadDescriptor;
			}
		}
		NLog.d(KTag, "doInBackground - exit");
		return TError.KErrNone;
	}
	
	@Override
	public void onPostExecute(TError result) {
		super.onPostExecute(result);
		NLog.d(KTag, "onPostExecute - called");
		// Reached only when the task was not cancelled, because the framework routes a cancelled
		// task to onCancelled instead.
		if( this.iObserver != null ) {			
			NLog.d(KTag, "onPostExecute - propagating error to observer: " + result.toString());
			this.iObserver.onFinish(this, result);
		}
	}
	
	@Override
	protected void onCancelled(TError result) {		
		NLog.d(KTag, "onCancelled - called");
		if( this.iObserver != null ) {
			// The task's own result is ignored, and the observer always receives KErrCancel.
			this.iObserver.onFinish(this, TError.KErrCancel);
		}
	}

	/**
	 * This method handles this task when being cancelled,
	 * and it is running on below Android Gingerbread.
	 * Please refer to: {@link #doInBackground(Void...)}.
	 */	
	protected final TError handleBelowGingerbreadCancel() {
		NLog.d(KTag, "handleBelowGingerbreadCancel - start");
		// Android up to Gingerbread MR1 never calls onCancelled(TError) itself, so it is invoked
		// directly here. On later versions the framework calls it after doInBackground returns, so
		// calling it here as well would notify the observer twice.
		if( Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1 ) {
			this.onCancelled(TError.KErrCancel);
		}	
		NLog.d(KTag, "handleBelowGingerbreadCancel - exit");
		return TError.KErrCancel;
	}	
	
}
