/*
 * Adds the questions array as SSecretQuestion objects, held as an ArrayList, the type that
 * AccountManagerListener.onGetSecretQuestion takes.
 */
package id.co.raltatec.android.sdk.core.net.response;

import com.google.gson.annotations.SerializedName;

import id.co.raltatec.android.sdk.core.model.SSecretQuestion;

import java.util.ArrayList;

public class SecretQuestionResponse extends MgBaseResponse {

	@SerializedName("questions")
	private ArrayList<SSecretQuestion> mQuestions;

	public ArrayList<SSecretQuestion> getQuestions() {
		return mQuestions;
	}
}
