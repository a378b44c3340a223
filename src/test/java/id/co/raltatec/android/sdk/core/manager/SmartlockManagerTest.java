/*
 * Checks the callback that each SmartlockManager call gives on a Robolectric device with no Play
 * services, recording every callback as a string in the order it arrives.
 */
package id.co.raltatec.android.sdk.core.manager;

import static org.junit.Assert.assertEquals;

import android.support.v4.app.FragmentActivity;

import com.google.android.gms.auth.api.credentials.Credential;

import id.co.raltatec.android.common.TError;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Smart Lock (D6) goes as far as its Play services check: this device has no Play services. */
@RunWith(RobolectricTestRunner.class)
public class SmartlockManagerTest {

	@Test
	public void smartLockTellsItsListenerThatItCannotRunWithoutPlayServices() {
		// Nothing is idled or waited for before the final assert, so each callback must arrive
		// during its own call.
		final List<String> results = new ArrayList<>();
		SmartlockManager lock = SmartlockManager.getInstance(Robolectric.buildActivity(FragmentActivity.class).setup().get(), new SmartlockManagerListener() {
			@Override
			public void onCredentialRetrieved(TError aError, Credential aCredential, int aRequestCode) {
				results.add("retrieved " + aError + " " + aRequestCode);
			}

			@Override
			public void onCredentialDeleted(TError aError, Credential aCredential) {
				results.add("deleted " + aError);
			}

			@Override
			public void onCredentialStored(TError aError, Credential aCredential) {
				results.add("stored " + aError);
			}
		});
		// A null account name with an empty display name is answered with KErrNotReady, a
		// different error from the one a complete call gets.
		lock.storeSmartlockCredential(null, "", "TK1");
		lock.storeSmartlockCredential("hero42", "Hero", "TK1");
		// Request code 19 comes back unchanged in the retrieve callback.
		lock.retrieveSmartlockCredentials(false, 19);
		lock.deleteSmartLockCredential("hero42", "TK1", null, null);
		assertEquals(Arrays.asList("stored KErrNotReady", "stored KErrAccessDenied", "retrieved KErrAccessDenied 19", "deleted KErrAccessDenied"), results);
	}
}
