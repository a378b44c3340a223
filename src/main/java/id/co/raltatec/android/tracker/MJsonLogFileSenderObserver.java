/*
 * Callback that receives the sender and the final result of one upload.
 */
package id.co.raltatec.android.tracker;

import id.co.raltatec.android.common.TError;

public interface MJsonLogFileSenderObserver {
	void onComplete(JJsonLogFileSender httpTask, TError error);
}
