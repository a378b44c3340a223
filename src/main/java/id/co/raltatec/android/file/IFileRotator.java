/*
 * Declares a single rotate call that takes a file name and returns a TError result.
 */
package id.co.raltatec.android.file;

import id.co.raltatec.android.common.TError;

public interface IFileRotator {
	TError rotate(String aFilename);
}
