package com.brimetix.game;

import static android.Manifest.permission.READ_PHONE_STATE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static id.co.raltatec.android.sdk.SdkTestHelper.click;
import static id.co.raltatec.android.sdk.SdkTestHelper.dialog;
import static id.co.raltatec.android.sdk.SdkTestHelper.received;
import static id.co.raltatec.android.sdk.SdkTestHelper.returnResult;
import static id.co.raltatec.android.sdk.SdkTestHelper.startGame;
import static id.co.raltatec.android.sdk.SdkTestHelper.startedForResult;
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
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE, READ_PHONE_STATE);
		Plus.signIn("player@example.com", "Player One");
		LineLogin.signIn("line-user");
		MainActivity game = startGame();
		game.Login_RaltatecAndroidSdk(31);
		RaltatecWelcomeActivity welcome = startedForResult(game, RaltatecWelcomeActivity.class);
		DialogFragment choices = dialog(welcome, "WelcomeDialogFragment");

		// Google+ signs the player in; then the real GoogleAuthUtil finds no Play services, so no
		// token goes to /member/googleplus and the welcome screen stays.
		click(choices, "btnGpLogin");
		waitFor(NGpUtils::isLoggedIn);

		click(choices, "btnLineLogin");
		ShadowActivity.IntentForResult line = shadowOf(welcome).getNextStartedActivityForResult();
		assertEquals(30, line.requestCode);
		shadowOf(welcome).receiveResult(line.intent, Activity.RESULT_OK, LineLogin.authorize(line.intent));
		returnResult(welcome, game);

		SMember member = new Gson().fromJson(received("OnLoginResult"), SMember.class);
		assertEquals(Collections.singleton(member.getUsername()), mServer.getAccounts().keySet());
		assertEquals("line_" + member.getId(), member.getUsername());
		// A LINE member who is no temporary guest counts as a platform login.
		assertEquals("platform", member.getLoginSource());
	}
}
