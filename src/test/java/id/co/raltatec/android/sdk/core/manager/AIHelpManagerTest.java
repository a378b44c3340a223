/*
 * Checks what happens when the preferences enable AIHelp but the chat SDK's init fails: asking for
 * contact support starts no activity, leaves no loading dialog showing, and answers with a failure
 * status dialog, and a second request gets the same answer.
 */
package id.co.raltatec.android.sdk.core.manager;

import static id.co.raltatec.android.sdk.SdkTestHelper.status;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.os.Looper;

import id.co.raltatec.android.sdk.RaltatecAndroidSdk;
import id.co.raltatec.android.sdk.common.SdkUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * B5's AIHelp chat when the chat SDK's init fails. AIHelpManager is made once per process, so
 * this case has a class (and JVM) of its own beside SdkPagesTest's working chat.
 */
@RunWith(RobolectricTestRunner.class)
public class AIHelpManagerTest {

	@Test
	public void aFailedChatInitHidesItsConnectingDialogAndAnswersEachRequest() throws InterruptedException {
		Activity game = Robolectric.buildActivity(Activity.class).setup().get();
		SharedPreferencesManager prefs = SharedPreferencesManager.getInstance(game);
		prefs.saveAIHelpStatus(1);
		prefs.saveAIHelpAppId("aow");
		prefs.saveAIHelpDomain("aihelp.localhost");
		// no app key: the chat SDK's init throws
		RaltatecAndroidSdk.getInstance(game).displayContactSupport();
		// Runs what the request posted to the main looper before the outcome is checked.
		shadowOf(Looper.getMainLooper()).idle();

		// No activity was started, so the chat screen never opened.
		assertNull(shadowOf(game).getNextStartedActivity());
		Fragment loading = game.getFragmentManager().findFragmentByTag("StaticLoadingDialogFragment");
		// The loading dialog may never have been added or may already have been removed; either
		// counts as hidden.
		assertTrue(loading == null || !loading.isAdded());
		// Each request for the chat is answered with the failure, the first as any later one.
		assertEquals(game.getString(SdkUtils.msgFailedToConnectPleaseTryAgain), status(game));
		// The second request goes through the manager that the first one built, whose init has
		// already failed.
		RaltatecAndroidSdk.getInstance(game).displayContactSupport();
		assertEquals(game.getString(SdkUtils.msgFailedToConnectPleaseTryAgain), status(game));
	}
}
