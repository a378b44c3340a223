/*
 * One callback reporting whether an auth check found the data valid.
 */
package id.co.raltatec.android.sdk.ui.listener;

public interface AuthValidationListener {
	void onComplete(boolean aValid);
}
