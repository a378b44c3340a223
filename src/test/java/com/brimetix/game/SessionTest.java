/*
 * Runs one guest through the session calls in order, reading each answer the game got as the
 * string that received returns for a callback name. Authenticate before any login answers error
 * -21 with a null member. After playAsGuest, it answers with the same member the login reported.
 * Verification then registers credentials on mServer under the guest's id, and Logout clears the
 * stored token only when its confirmation is accepted.
 */
package com.brimetix.game;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static id.co.raltatec.android.sdk.SdkTestHelper.click;
import static id.co.raltatec.android.sdk.SdkTestHelper.dialog;
import static id.co.raltatec.android.sdk.SdkTestHelper.playAsGuest;
import static id.co.raltatec.android.sdk.SdkTestHelper.received;
import static id.co.raltatec.android.sdk.SdkTestHelper.returnResult;
import static id.co.raltatec.android.sdk.SdkTestHelper.startGame;
import static id.co.raltatec.android.sdk.SdkTestHelper.startedForResult;
import static id.co.raltatec.android.sdk.SdkTestHelper.view;
import static id.co.raltatec.android.sdk.SdkTestHelper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.widget.EditText;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import id.co.raltatec.android.sdk.RaltatecAndroidSdk;
import id.co.raltatec.android.sdk.common.SdkUtils;
import id.co.raltatec.android.sdk.core.manager.SharedPreferencesManager;
import id.co.raltatec.android.sdk.core.model.SMember;
import id.co.raltatec.android.sdk.ui.activity.RaltatecWelcomeActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.server.StandInServer;

/** A guest's session: Authenticate (A4), verifying the guest with an e-mail (B4), Logout (A5). */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {

	private final StandInServer mServer = new StandInServer();

	@After
	public void tearDown() {
		mServer.stop();
	}

	@Test
	public void authenticateAnswersForTheStoredGuestWhoVerifiesThenLogsOut() throws Exception {
		mServer.start(StandInServer.KDefaultPort);
		// Both storage permissions are granted on the application before startGame, so they are
		// already held for every step that follows.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE);
		MainActivity game = startGame();
		game.Authenticate_RaltatecAndroidSdk();
		// The exact string also fixes the field order and the null member of an unauthenticated
		// answer.
		assertEquals("{\"paramTError\":-21,\"paramString\":\"\",\"paramSMember\":null}", received("OnAuthenticated"));

		playAsGuest(game);
		// The login's answer is kept so that Authenticate's member can be compared with it below.
		SMember guest = new Gson().fromJson(received("OnLoginResult"), SMember.class);
		// The profile picture the login saved is gone: Authenticate downloads and saves it again.
		// The second call's loading dialog replaces the first's, which is still being shown.
		game.deleteFile("member");
		game.Authenticate_RaltatecAndroidSdk();
		game.Authenticate_RaltatecAndroidSdk();
		// The three waits run in order: a successful answer, the profile file saved again, and the
		// loading dialog gone, so no dialog from these calls is left for the checks below.
		waitFor(() -> received("OnAuthenticated").contains("\"paramTError\":0"));
		waitFor(() -> SdkUtils.isFileExist(game, "member"));
		waitFor(() -> game.getFragmentManager().findFragmentByTag("StaticLoadingDialogFragment") == null);
		JsonObject answer = new JsonParser().parse(received("OnAuthenticated")).getAsJsonObject();
		// The member is nested inside the answer, so it is taken out of the parsed tree before
		// Gson maps it.
		SMember member = new Gson().fromJson(answer.get("paramSMember"), SMember.class);
		assertEquals(guest.getId(), member.getId());
		assertEquals(guest.getUsername(), member.getUsername());
		assertEquals("playnow", member.getLoginSource());
		// A game screen, once its start has finished, is destroyed and asks for the loading dialog,
		// which cannot show there; the live screen's next call still shows its own.
		ActivityController<MainActivity> closed = Robolectric.buildActivity(MainActivity.class).setup();
		// This screen's own start shows a loading dialog, so waiting until it is gone means any
		// dialog seen later can only come from a later call.
		waitFor(() -> closed.get().getFragmentManager().findFragmentByTag("StaticLoadingDialogFragment") == null);
		// The call on the destroyed screen must return without throwing; the live screen is
		// checked next.
		closed.pause().stop().destroy().get().Authenticate_RaltatecAndroidSdk();
		game.Authenticate_RaltatecAndroidSdk();
		// Committing pending transactions lets findFragmentByTag see the dialog at once rather
		// than after a looper pass.
		game.getFragmentManager().executePendingTransactions();
		assertNotNull(game.getFragmentManager().findFragmentByTag("StaticLoadingDialogFragment"));
		waitFor(() -> game.getFragmentManager().findFragmentByTag("StaticLoadingDialogFragment") == null);

		RaltatecAndroidSdk sdk = RaltatecAndroidSdk.getInstance(game);
		// Because of the &&, verifyGuestAccount runs only for a guest, and that call starts the
		// welcome screen that startedForResult then builds.
		assertTrue(sdk.isGuestAccount() && sdk.verifyGuestAccount());
		RaltatecWelcomeActivity verify = startedForResult(game, RaltatecWelcomeActivity.class);
		click(dialog(verify, "VerifyDialogFragment"), "btnVerifyEmailAndPassword");
		DialogFragment form = dialog(verify, "RegistrationDialogFragment");
		((EditText) view(form, "edtRegistrationUsername")).setText("hero42");
		((EditText) view(form, "edtRegistrationPassword")).setText("secret42");
		((EditText) view(form, "edtRegistrationPasswordConf")).setText("secret42");
		((EditText) view(form, "edtRegistrationEmail")).setText("hero@example.com");
		click(form, "btnCompleteRegistration");
		// returnResult delivers the verify screen's result to the game, and the guest flag is read
		// only after it.
		returnResult(verify, game);
		assertFalse(sdk.isGuestAccount());
		// The account found by e-mail keeps the guest's id, and the one found by username holds
		// the password typed above.
		assertEquals(guest.getId(), mServer.getAccount("hero@example.com").mId);
		assertEquals("secret42", mServer.getAccount("hero42").mPassword);

		SharedPreferencesManager prefs = SharedPreferencesManager.getInstance(game);
		// Kept to show that a cancelled logout leaves the token as it was.
		String token = prefs.loadMgToken();
		game.Logout_RaltatecAndroidSdk();
		click(dialog(game, "ConfirmDialogFragment"), "btnCancel");
		// Cancelling answers "false" and keeps the token, while accepting below answers "true" and
		// clears it.
		assertEquals("false", received("OnLogoutResult"));
		assertEquals(token, prefs.loadMgToken());
		game.Logout_RaltatecAndroidSdk();
		click(dialog(game, "ConfirmDialogFragment"), "btnOk");
		assertEquals("true", received("OnLogoutResult"));
		assertEquals("", prefs.loadMgToken());
	}
}
