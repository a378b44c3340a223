/*
 * Receives a JAsyncFileReaderTask's start, each block of data read with its valid byte count, and
 * its finish with a TError.
 */
package id.co.raltatec.android.file;

import id.co.raltatec.android.common.TError;

public interface MAsyncFileReaderObserver {
	void onStart(JAsyncFileReaderTask aTask);

	void onReading(JAsyncFileReaderTask aTask, byte[] aData, int aLength);

	void onFinish(JAsyncFileReaderTask aTask, TError aResult);
}
