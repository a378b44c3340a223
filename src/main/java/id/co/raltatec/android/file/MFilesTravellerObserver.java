/*
 * Receives a JFilesTraveller's start, data blocks tagged with the file's index and valid length,
 * and its finish with a TError.
 */
package id.co.raltatec.android.file;

import id.co.raltatec.android.common.TError;

public interface MFilesTravellerObserver {
	void onStart(JFilesTraveller aTraveller);

	void onTravelling(JFilesTraveller aTraveller, int aIndexOfFile, byte[] aData, int aLength);

	void onFinish(JFilesTraveller aTraveller, TError aError);
}
