/*
 * Runs the game's first SDK login against a local StandInServer, then prints the fragments shown
 * and every message the game received.
 */
package com.brimetix.game;

import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import id.co.raltatec.android.sdk.core.manager.SharedPreferencesManager;

import standin.server.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The README's start command: starts the stand-in API server on the port the manifest names,
 * launches the game's activity in Robolectric with the SDK's log on, makes the game's first SDK
 * call, and prints what shows and what the game received. Its name keeps it out of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		StandInServer server = new StandInServer();
		server.start(StandInServer.KDefaultPort);
		// Robolectric's log output goes to the console, so the SDK's log lines can be read
		// alongside the prints.
		ShadowLog.stream = System.out;
		SharedPreferencesManager.getInstance(RuntimeEnvironment.getApplication()).switchLogOnOff();

		MainActivity game = Robolectric.buildActivity(MainActivity.class).setup().get();
		game.Authenticate_RaltatecAndroidSdk();
		// 300 rounds of a 10 ms sleep and a main-looper idle, about three seconds in all, let the
		// server's replies and any posted UI work finish before printing.
		for (int i = 0; i < 300; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}

		for (Fragment shown : game.getFragmentManager().getFragments()) {
			System.out.println("SHOWN: " + shown.getTag());
		}
		for (String[] message : UnityPlayer.MESSAGES) {
			System.out.println("GAME RECEIVED: " + String.join(" | ", message));
		}
		server.stop();
	}
}
