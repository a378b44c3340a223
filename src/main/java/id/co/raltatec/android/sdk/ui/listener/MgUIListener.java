/*
 * One callback telling which SDK screen, by UIType, has become ready.
 */
package id.co.raltatec.android.sdk.ui.listener;

import id.co.raltatec.android.sdk.common.Constants;

public interface MgUIListener {
	void onReady(Constants.UIType aType);
}
