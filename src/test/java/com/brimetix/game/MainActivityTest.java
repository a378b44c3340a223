/*
 * Checks how MainActivity starts. The handshake with the server records one install, the loading
 * dialog stays until the handshake ends, and a login asked for meanwhile opens only afterwards.
 * Without a server, a retry dialog appears and succeeds once a server is up. On stop, the
 * analytics log is uploaded and its local files are gone. Each test starts the server itself, so
 * one can begin without a server.
 */
package com.brimetix.game;

import static id.co.raltatec.android.sdk.SdkTestHelper.click;
import static id.co.raltatec.android.sdk.SdkTestHelper.dialog;
import static id.co.raltatec.android.sdk.SdkTestHelper.text;
import static id.co.raltatec.android.sdk.SdkTestHelper.analyticsLog;
import static id.co.raltatec.android.sdk.SdkTestHelper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.Intent;

import com.google.gson.JsonObject;
import com.unity3d.player.UnityPlayer;

import id.co.raltatec.android.common.NFileUtils;
import id.co.raltatec.android.sdk.RaltatecAndroidSdk;
import id.co.raltatec.android.sdk.common.SdkUtils;
import id.co.raltatec.android.sdk.ui.activity.RaltatecWelcomeActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private final StandInServer mServer = new StandInServer();

	@After
	public void tearDown() {
		mServer.stop();
	}

	private static boolean loading(MainActivity aGame) {
		return aGame.getFragmentManager().findFragmentByTag("StaticLoadingDialogFragment") != null;
	}

	@Test
	public void startRunsTheHandshakeThenTheLoginAskedForMeanwhile() throws Exception {
		mServer.start(StandInServer.KDefaultPort);
		MainActivity game = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Asked for straight after setup, possibly while the handshake is still running; the
		// welcome screen is checked only after loading ends.
		game.Login_RaltatecAndroidSdk(11);

		assertSame(game, UnityPlayer.currentActivity);
		waitFor(() -> !loading(game));
		// Exactly one install reaches the server for one start.
		assertEquals(1, mServer.getInstalls().size());
		Intent welcome = shadowOf(game).getNextStartedActivityForResult().intent;
		assertEquals(RaltatecWelcomeActivity.class.getName(), welcome.getComponent().getClassName());
		// The flags passed to the call reach the welcome screen unchanged as an intent extra.
		assertEquals(11, welcome.getIntExtra("id.co.raltatec.android.sdk.login.enabledflags", 0));
	}

	@Test
	public void withoutAServerTheRetryDialogRetriesUntilTheHandshakeWorks() throws Exception {
		// No server is started here, so the handshake cannot succeed, yet the analytics log still
		// records the activation.
		MainActivity game = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The analytics channels of mask 6151 are up: Mainspring logged the activation, and its
		// auth value (which every API request carries) exists.
		waitFor(() -> analyticsLog(game).contains("\"name\":\"activate\""));
		assertNotNull(RaltatecAndroidSdk.getEvents().getAnalyticsAuthHeader());

		DialogFragment retry = dialog(game, "StatusDialogFragment");
		assertEquals(game.getString(SdkUtils.lblConnectionProblem), text(retry, "txtLabel"));
		mServer.start(StandInServer.KDefaultPort);
		// The server is started only after the retry dialog is up; OK then retries the handshake
		// against it.
		click(retry, "btnOk");

		waitFor(() -> !loading(game));
		// One install is recorded because the attempts before the server was started reached
		// nothing.
		assertEquals(1, mServer.getInstalls().size());
	}

	@Test
	public void stopSendsTheAnalyticsLogToItsEndpoint() throws Exception {
		mServer.start(StandInServer.KDefaultPort);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		waitFor(() -> !loading(controller.get()));

		controller.pause().stop();

		waitFor(() -> !mServer.getAnalyticsPages().isEmpty());
		JsonObject page = mServer.getAnalyticsPages().get(0);
		assertTrue(page.toString(), page.getAsJsonArray("events").toString().contains("\"name\":\"activate\""));
		// After the upload, no files matching the analytics log's name pattern remain on the
		// device.
		assertEquals(0, NFileUtils.FilterFiles(controller.get(), "mg_analytics_12[\\.][0-9]+", null).length);
	}
}
