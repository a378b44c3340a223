package id.co.raltatec.android.file;

import id.co.raltatec.android.common.TError;

public interface MFilesTravellerObserver {
	void onStart(JFilesTraveller aTravelLet);

	void onTravelling(JFilesTraveller aTravelLet, int aIndexOfFile, byte[] aData, int aLength);

	void onFinish(JFilesTraveller aTravelLet, TError aError);
}
