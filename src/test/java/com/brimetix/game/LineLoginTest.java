/*
 * Drives the game's login call through the welcome screen with a Google and a LINE account both
 * set up. It checks three things: a Google sign-in that gets no token leaves the screen open; a
 * first LINE authorization leads on to the registration form; and a second LINE authorization of
 * that same account returns the member made the first time. The server is started inside the test
 * and stopped in tearDown, so each run begins with no accounts. What the game receives is read as
 * the OnLoginResult message and parsed into an SMember.
 */
package com.brimetix.game;

import static android.Manifest.permission.READ_PHONE_STATE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static id.co.raltatec.android.sdk.SdkTestHelper.click;
import static id.co.raltatec.android.sdk.SdkTestHelper.dialog;
import static id.co.raltatec.android.sdk.SdkTestHelper.received;
import static id.co.raltatec.android.sdk.SdkTestHelper.returnResult;
import static id.co.raltatec.android.sdk.SdkTestHelper.startGame;
import static id.co.raltatec.android.sdk.SdkTestHelper.startedForResult;
import static id.co.raltatec.android.sdk.SdkTestHelper.type;
import static id.co.raltatec.android.sdk.SdkTestHelper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;

import com.google.android.gms.plus.Plus;
import com.google.gson.Gson;

import id.co.raltatec.android.sdk.core.model.SMember;
import id.co.raltatec.android.sdk.ui.activity.RaltatecWelcomeActivity;
import id.co.raltatec.android.social.gplus.NGpUtils;

import java.util.Collections;

import jp.line.sdk.LineLogin;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import standin.server.StandInServer;

/** The Google login (A3g), which stops at its token here, and the LINE login (A3h). */
@RunWith(RobolectricTestRunner.class)
public class LineLoginTest {

	private final StandInServer mServer = new StandInServer();

	@After
	public void tearDown() {
		mServer.stop();
	}

	@Test
	public void googleStopsAtItsTokenSoThePlayerLogsInWithLine() throws Exception {
		mServer.start(StandInServer.KDefaultPort);
		// Granted before startGame, so the activity already holds these permissions when it
		// starts.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE, READ_PHONE_STATE);
		Plus.signIn("player@example.com", "Player One");
		// One LINE account serves both login rounds below, which is why the second round can find
		// the member made in the first.
		LineLogin.signIn("line-user");
		MainActivity game = startGame();
		// The welcome screen is started for result, so its answer reaches the game only when
		// returnResult hands it back.
		game.Login_RaltatecAndroidSdk(31);
		RaltatecWelcomeActivity welcome = startedForResult(game, RaltatecWelcomeActivity.class);
		DialogFragment choices = dialog(welcome, "WelcomeDialogFragment");

		// Google+ signs the player in; then the real GoogleAuthUtil finds no Play services, so no
		// token goes to /member/googleplus and the welcome screen stays.
		click(choices, "btnGpLogin");
		// Blocks until NGpUtils reports the Google sign-in, so the LINE click below cannot overlap
		// the Google flow.
		waitFor(NGpUtils::isLoggedIn);

		click(choices, "btnLineLogin");
		ShadowActivity.IntentForResult line = shadowOf(welcome).getNextStartedActivityForResult();
		assertEquals(30, line.requestCode);
		// Feeds back RESULT_OK with the data that LineLogin.authorize builds from the request
		// intent, in place of the LINE screen's own answer.
		shadowOf(welcome).receiveResult(line.intent, Activity.RESULT_OK, LineLogin.authorize(line.intent));

		// A new LINE member is a temporary guest until it registers its credentials (mode 27).
		DialogFragment form = dialog(welcome, "RegistrationDialogFragment");
		type(form, "edtRegistrationUsername", "linefan");
		type(form, "edtRegistrationPassword", "secret1");
		type(form, "edtRegistrationPasswordConf", "secret1");
		type(form, "edtRegistrationEmail", "linefan@example.com");
		click(form, "btnCompleteRegistration");
		returnResult(welcome, game);
		SMember member = new Gson().fromJson(received("OnLoginResult"), SMember.class);
		// Server accounts are keyed by username, so exactly one key, "linefan", means the
		// registration created the only account.
		assertEquals(Collections.singleton("linefan"), mServer.getAccounts().keySet());
		assertEquals("linefan@example.com", member.getEmail());

		// The same LINE account logs in again as that member; no longer a temporary guest, it
		// counts as a platform login.
		game.Login_RaltatecAndroidSdk(31);
		// A new welcome activity is needed because the first one finished when its result went
		// back to the game.
		welcome = startedForResult(game, RaltatecWelcomeActivity.class);
		click(dialog(welcome, "WelcomeDialogFragment"), "btnLineLogin");
		line = shadowOf(welcome).getNextStartedActivityForResult();
		shadowOf(welcome).receiveResult(line.intent, Activity.RESULT_OK, LineLogin.authorize(line.intent));
		returnResult(welcome, game);
		SMember again = new Gson().fromJson(received("OnLoginResult"), SMember.class);
		// Id, username and login source are joined into one string so that a failure shows all
		// three. The source is "platform" even though the login came through LINE.
		assertEquals(member.getId() + " linefan platform", again.getId() + " " + again.getUsername() + " " + again.getLoginSource());
		// Still one account: logging in again with LINE reused the member instead of creating a
		// second one.
		assertEquals(1, mServer.getAccounts().size());
	}
}
