/*
 * One callback that gives the TError of an update check and the SUpdateInformation received.
 */
package id.co.raltatec.android.sdk.core.manager;

import id.co.raltatec.android.common.TError;
import id.co.raltatec.android.sdk.core.model.SUpdateInformation;

public interface UpdateManagerListener {
	void onUpdateInformationReceived(TError aError, SUpdateInformation aInfo);
}
