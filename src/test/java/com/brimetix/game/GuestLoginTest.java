/*
 * One scenario in three steps. The first login, with storage refused, registers a guest through
 * Play Now. Switching accounts is then cancelled and confirmed. A second Play Now logs the same
 * guest back in from its token. At each step the server's account record and the SDK's stored
 * token are checked against the member JSON the game received.
 */
package com.brimetix.game;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static id.co.raltatec.android.sdk.SdkTestHelper.click;
import static id.co.raltatec.android.sdk.SdkTestHelper.dialog;
import static id.co.raltatec.android.sdk.SdkTestHelper.received;
import static id.co.raltatec.android.sdk.SdkTestHelper.returnResult;
import static id.co.raltatec.android.sdk.SdkTestHelper.startGame;
import static id.co.raltatec.android.sdk.SdkTestHelper.startedForResult;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;

import com.google.gson.Gson;

import id.co.raltatec.android.sdk.RaltatecAndroidSdk;
import id.co.raltatec.android.sdk.core.manager.SharedPreferencesManager;
import id.co.raltatec.android.sdk.core.model.SMember;
import id.co.raltatec.android.sdk.ui.activity.RaltatecWelcomeActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.server.StandInServer;

/** Play now as a guest (A3d), and switching accounts (B2). */
@RunWith(RobolectricTestRunner.class)
public class GuestLoginTest {

	private final StandInServer mServer = new StandInServer();

	@After
	public void tearDown() {
		mServer.stop();
	}

	@Test
	public void playNowRegistersAGuestWhoseStoredTokenLogsItInAgainAfterASwitch() throws Exception {
		mServer.start(StandInServer.KDefaultPort);
		MainActivity game = startGame();
		SharedPreferencesManager prefs = SharedPreferencesManager.getInstance(game);
		game.Login_RaltatecAndroidSdk(11);
		RaltatecWelcomeActivity welcome = startedForResult(game, RaltatecWelcomeActivity.class);
		// Storage refused: the SDK keeps the guest's token in its own preferences.
		click(dialog(welcome, "StatusDialogFragment"), "btnOk");
		// The welcome activity receives the refusal as its permission result, and the confirm
		// dialog then accepts going on without storage.
		welcome.onRequestPermissionsResult(14, new String[] { WRITE_EXTERNAL_STORAGE }, new int[] { PackageManager.PERMISSION_DENIED });
		click(dialog(welcome, "ConfirmDialogFragment"), "btnOk");
		click(dialog(welcome, "WelcomeDialogFragment"), "btnPlayNow");
		returnResult(welcome, game);

		SMember guest = new Gson().fromJson(received("OnLoginResult"), SMember.class);
		// The member's id, email and register time must match the server's record of the same
		// username.
		StandInServer.Account account = mServer.getAccount(guest.getUsername());
		assertTrue(account.isGuest() && guest.isTemporaryGuest());
		assertEquals(account.mId, guest.getId());
		assertEquals(account.mEmail, guest.getEmail());
		assertEquals(account.mRegisterTime, guest.getRegisterTime());
		assertEquals("playnow", guest.getLoginSource());
		// The stored token is the member's own, which lets a later Play Now reuse it.
		assertEquals(prefs.loadMgToken(), guest.getToken());

		RaltatecAndroidSdk sdk = RaltatecAndroidSdk.getInstance(game);
		sdk.switchAccount();
		// Cancelling the switch leaves the stored token as it was; confirming it leaves the stored
		// token empty.
		click(dialog(game, "ConfirmDialogFragment"), "btnCancel");
		assertEquals(guest.getToken(), prefs.loadMgToken());
		sdk.switchAccount();
		click(dialog(game, "ConfirmDialogFragment"), "btnOk");
		assertEquals("", prefs.loadMgToken());

		// Storage is granted now, so the welcome dialog comes up without the permission steps.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
		welcome = startedForResult(game, RaltatecWelcomeActivity.class);
		// The switch itself started this welcome activity, with 4 in its request-code extra.
		assertEquals(4, welcome.getIntent().getIntExtra("id.co.raltatec.android.sdk.requestCode", 0));
		click(dialog(welcome, "WelcomeDialogFragment"), "btnPlayNow");
		returnResult(welcome, game);
		// Playing now again restores the earlier guest's token and registers no second account,
		// and the login source stays playnow.
		assertEquals(guest.getToken(), prefs.loadMgToken());
		assertEquals(1, mServer.getAccounts().size());
		assertEquals("playnow", new Gson().fromJson(received("OnLoginResult"), SMember.class).getLoginSource());
	}
}
