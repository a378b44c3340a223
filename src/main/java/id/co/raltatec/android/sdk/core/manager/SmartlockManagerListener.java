/*
 * Receives Smart Lock credential results for retrieval (with its request code), deletion and
 * storage, each with a TError and the Credential concerned.
 */
package id.co.raltatec.android.sdk.core.manager;

import com.google.android.gms.auth.api.credentials.Credential;

import id.co.raltatec.android.common.TError;

public interface SmartlockManagerListener {
	void onCredentialRetrieved(TError aError, Credential aCredential, int aRequestCode);

	void onCredentialDeleted(TError aError, Credential aCredential);

	void onCredentialStored(TError aError, Credential aCredential);
}
