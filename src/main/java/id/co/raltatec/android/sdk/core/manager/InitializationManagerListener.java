/*
 * One callback that ends initialization with a TError and a data string.
 */
package id.co.raltatec.android.sdk.core.manager;

import id.co.raltatec.android.common.TError;

public interface InitializationManagerListener {
	void onInitComplete(TError aError, String aData);
}
