/*
 * Shared setup for the login tests. Each test gets a new server on the default port and a game
 * activity built with setup(), and tearDown stops the server. register creates accounts through
 * the SDK's own registration request and waits until the server, and if asked the device list,
 * holds them. login opens the welcome screen. result and member hand the screen's result back and
 * return what the game received through UnityPlayer.MESSAGES.
 */
package com.brimetix.game;

import static id.co.raltatec.android.sdk.SdkTestHelper.returnResult;
import static id.co.raltatec.android.sdk.SdkTestHelper.startedBy;
import static id.co.raltatec.android.sdk.SdkTestHelper.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.google.gson.Gson;
import com.unity3d.player.UnityPlayer;

import id.co.raltatec.android.common.NDateTimeUtils;
import id.co.raltatec.android.sdk.core.manager.SharedSettingsManager;
import id.co.raltatec.android.sdk.core.model.SAccount;
import id.co.raltatec.android.sdk.core.model.SMember;
import id.co.raltatec.android.sdk.core.net.MgSdkOkHttp3RequestFactory;
import id.co.raltatec.android.sdk.core.net.MgSdkResponseParser;
import id.co.raltatec.android.sdk.core.net.response.MgRegistrationResponse;
import id.co.raltatec.android.sdk.ui.activity.RaltatecWelcomeActivity;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standin.server.StandInServer;

/**
 * The game started with the stand-in server, for the login tests: the login screen as the game
 * opens it (once the start's handshake is done), and what the game receives when it closes.
 */
abstract class LoginTestBase {

	protected final StandInServer mServer = new StandInServer();
	/**
	 * Built anew in setUp for every test; subclasses use it as the context for the SDK's managers.
	 */
	protected MainActivity mGame;

	@Before
	public void setUp() throws Exception {
		// Granted before the activity is built, so the game already holds these permissions when
		// it starts.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
				"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE");
		// Started before the activity is built, so the start's handshake finds the server
		// listening.
		mServer.start(StandInServer.KDefaultPort);
		mGame = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	/**
	 * An account of password "secret1" made through the SDK's registration request; when aSaved,
	 * kept in this device's account list as the SDK keeps one after a login.
	 */
	protected void register(final String aName, final boolean aSaved) throws InterruptedException {
		// The callback runs once the server responds. The device list gets an entry only when
		// aSaved is true, using the token parsed from the registration response.
		MgSdkOkHttp3RequestFactory.getInstance(mGame).postRegistrationRequestPckg(aName, "secret1", aName + "@example.com", (aStatus, aContent) -> {
			if (aSaved) {
				String token = MgSdkResponseParser.ToResponse(aContent, MgRegistrationResponse.class).getMember().getToken();
				SharedSettingsManager.getInstance(mGame).saveSharedAccount(
						new SAccount(aName, token, "AOW", NDateTimeUtils.GetCurrentDateTime(), false, false, "platform"));
			}
		});
		// The request is asynchronous, so the method returns only once the account is on the
		// server and, when aSaved, also in the device list.
		waitFor(() -> mServer.getAccount(aName) != null && (!aSaved || SharedSettingsManager.getInstance(mGame).getAccountFromUsername(aName) != null));
	}

	/** The welcome screen the game's Login_RaltatecAndroidSdk(11) opens. */
	protected RaltatecWelcomeActivity login() throws InterruptedException {
		mGame.Login_RaltatecAndroidSdk(11);
		// startedBy returns the welcome activity the game started, so the caller can drive its
		// dialogs.
		return startedBy(mGame, RaltatecWelcomeActivity.class);
	}

	/** The message of the SEASDK.OnLoginResult the game receives once the screen has finished. */
	protected String result(Activity aWelcome) throws InterruptedException {
		// The message count is taken before returnResult, so get(received) reads the first message
		// sent after it rather than one left from an earlier login in the same test.
		int received = UnityPlayer.MESSAGES.size();
		returnResult(aWelcome, mGame);
		String[] message = UnityPlayer.MESSAGES.get(received);
		// Only the target and method are checked here; message[2] is the payload, which is empty
		// after a cancel and member JSON after a login.
		assertArrayEquals(new String[] { "SEASDK", "OnLoginResult" }, new String[] { message[0], message[1] });
		return message[2];
	}

	/** The member the game receives as OnLoginResult's JSON. */
	protected SMember member(Activity aWelcome) throws InterruptedException {
		return new Gson().fromJson(result(aWelcome), SMember.class);
	}
}
