/*
 * Receives the outcomes of account operations: a member on success, a message on failure, and
 * separate callbacks for a failed Facebook bind, fetched secret questions and a reset. Every
 * callback carries a TError.
 */
package id.co.raltatec.android.sdk.core.manager;

import id.co.raltatec.android.common.TError;
import id.co.raltatec.android.sdk.core.model.SMember;
import id.co.raltatec.android.sdk.core.model.SSecretQuestion;

import java.util.ArrayList;

public interface AccountManagerListener {
	void onSuccess(TError aError, String aMessage, SMember aMember);

	void onFailed(TError aError, String aMessage);

	void onBindFacebookFailed(TError aError, String aMessage);

	void onGetSecretQuestion(TError aError, String aMessage, ArrayList<SSecretQuestion> aQuestions);

	void onResetSuccess(TError aError, String aMessage);
}
