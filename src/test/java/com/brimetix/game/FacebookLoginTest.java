/*
 * One end-to-end scenario: a guest plays, verifies the account by binding Facebook, logs out, and
 * logs back in with Facebook. SdkTestHelper drives the dialogs and activities, and StandInServer
 * holds the accounts. The final checks show that the Facebook login returns the guest's own
 * account instead of creating another.
 */
package com.brimetix.game;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static id.co.raltatec.android.sdk.SdkTestHelper.click;
import static id.co.raltatec.android.sdk.SdkTestHelper.dialog;
import static id.co.raltatec.android.sdk.SdkTestHelper.loginToFacebook;
import static id.co.raltatec.android.sdk.SdkTestHelper.playAsGuest;
import static id.co.raltatec.android.sdk.SdkTestHelper.received;
import static id.co.raltatec.android.sdk.SdkTestHelper.returnResult;
import static id.co.raltatec.android.sdk.SdkTestHelper.startGame;
import static id.co.raltatec.android.sdk.SdkTestHelper.startedForResult;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.google.gson.Gson;

import id.co.raltatec.android.sdk.RaltatecAndroidSdk;
import id.co.raltatec.android.sdk.core.model.SMember;
import id.co.raltatec.android.sdk.ui.activity.RaltatecWelcomeActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.server.StandInServer;

/**
 * Verifying a guest by binding Facebook (B4), and the Facebook login (A3f), on the real Facebook
 * SDK up to its login activity, whose answer stands for Facebook's server.
 */
@RunWith(RobolectricTestRunner.class)
public class FacebookLoginTest {

	private final StandInServer mServer = new StandInServer();

	/**
	 * The server is stopped after each test, so the next one can start on the same default port.
	 */
	@After
	public void tearDown() {
		mServer.stop();
	}

	@Test
	public void aGuestBindsFacebookThenLogsInWithIt() throws Exception {
		mServer.start(StandInServer.KDefaultPort);
		// Storage is granted up front, so no permission steps come between the game and the SDK's
		// dialogs.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE);
		MainActivity game = startGame();
		playAsGuest(game);
		// The login result the game received is parsed into the guest member, which is kept for
		// the later id check.
		SMember guest = new Gson().fromJson(received("OnLoginResult"), SMember.class);

		RaltatecAndroidSdk sdk = RaltatecAndroidSdk.getInstance(game);
		// verifyGuestAccount returns true and opens the verify dialog in a welcome activity
		// started for result.
		assertTrue(sdk.verifyGuestAccount());
		RaltatecWelcomeActivity verify = startedForResult(game, RaltatecWelcomeActivity.class);
		click(dialog(verify, "VerifyDialogFragment"), "btnVerifyFacebook");
		// The same Facebook token is used in both logins, which ties the second login to the bound
		// account.
		loginToFacebook(verify, "fb-token-1");
		returnResult(verify, game);
		// After binding, neither the SDK nor the server may still treat the account as a guest.
		assertFalse(sdk.isGuestAccount() || mServer.getAccount(guest.getUsername()).isGuest());

		game.Logout_RaltatecAndroidSdk();
		// Logout asks for confirmation before it takes effect.
		click(dialog(game, "ConfirmDialogFragment"), "btnOk");
		game.Login_RaltatecAndroidSdk(11);
		RaltatecWelcomeActivity welcome = startedForResult(game, RaltatecWelcomeActivity.class);
		click(dialog(welcome, "WelcomeDialogFragment"), "btnFbLogin");
		loginToFacebook(welcome, "fb-token-1");
		returnResult(welcome, game);

		SMember member = new Gson().fromJson(received("OnLoginResult"), SMember.class);
		// The same id and a single account show that the Facebook login found the bound guest
		// rather than registering a new one.
		assertEquals(guest.getId(), member.getId());
		assertEquals("facebook", member.getLoginSource());
		assertEquals(1, mServer.getAccounts().size());
	}
}
