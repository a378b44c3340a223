/*
 * Receives a JFileCombiner's completion: a TError and the combined bytes.
 */
package id.co.raltatec.android.file;

import id.co.raltatec.android.common.TError;

public interface MFileCombinerObserver {
	void onComplete(JFileCombiner aCombiner, TError aError, byte[] aCombined);
}
