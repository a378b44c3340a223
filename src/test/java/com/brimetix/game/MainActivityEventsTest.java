/*
 * Drives MainActivity through its Robolectric lifecycle and its game-event methods, then checks
 * where they land. Firebase calls are read from FirebaseAnalytics.sCalls, Play Games requests from
 * Games.REQUESTS, and the SDK's own log from the analytics pages the server receives after onStop.
 * Facebook is checked only through its messages in ShadowLog. A server is started before each test
 * so the upload has an endpoint, and it is stopped after.
 */
package com.brimetix.game;

import static id.co.raltatec.android.sdk.SdkTestHelper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.games.Games;
import com.google.firebase.analytics.FirebaseAnalytics;

import id.co.raltatec.android.gameservices.GooglePlayGameServicesExecutor;
import id.co.raltatec.android.sdk.RaltatecAndroidSdk;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import standin.server.StandInServer;

/**
 * The game's activity hands its lifecycle and the game's events to the SDK's analytics channels
 * (mask 6151: Facebook, AppsFlyer, the SDK's own log, Firebase, Amplitude; of these only Facebook
 * and the SDK's own log act on lifecycle calls). The SDK's own log is read as onStop uploads it.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityEventsTest {

	private final StandInServer mServer = new StandInServer();

	@Before
	public void setUp() throws Exception {
		mServer.start(StandInServer.KDefaultPort);
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	private static boolean logged(String aText) {
		// Log entries with a null message are skipped, so contains is never called on null.
		return ShadowLog.getLogs().stream().anyMatch(l -> l.msg != null && l.msg.contains(aText));
	}

	/** The events of the SDK's own log that onStop uploaded. */
	private String uploaded(ActivityController<MainActivity> aGame) throws InterruptedException {
		// Pauses then stops, in lifecycle order, to trigger the upload. It waits for at least one
		// page and returns all pages as JSON text, which callers search with contains.
		aGame.pause().stop();
		waitFor(() -> !mServer.getAnalyticsPages().isEmpty());
		return mServer.getAnalyticsPages().toString();
	}

	@Test
	public void lifecycleReachesTheChannels() throws Exception {
		ActivityController<MainActivity> game = Robolectric.buildActivity(MainActivity.class).setup();
		Bundle push = new Bundle();
		push.putString("id", "msg7");
		// The push bundle's id "msg7" is expected to reach Firebase among the event's parameters,
		// next to an action and label of "open_push".
		game.newIntent(new Intent("open_push").putExtra("push", push));
		Bundle state = new Bundle();
		// The saved bundle is given back through restoreInstanceState after the restart below.
		game.saveInstanceState(state);

		String log = uploaded(game);
		// The log checked below was taken at the first stop, so its "deactivate" comes from the
		// first pause. This second round runs restart, restore and destroy after an upload.
		game.restart().restoreInstanceState(state).resume().pause().stop().destroy();

		for (String name : new String[] {"activate", "open_push", "deactivate"}) {
			assertTrue(name, log.contains("\"name\":\"" + name + "\""));
		}
		assertTrue(FirebaseAnalytics.sCalls.toString(), FirebaseAnalytics.sCalls.contains("logEvent open_push {action=open_push, id=msg7, label=open_push}"));
		// Facebook's SDK (real) says so when onResume and onPause activate and deactivate it.
		assertTrue(logged("activateApp events are being logged automatically") && logged("deactivateApp events are being logged automatically"));
	}

	@Test
	public void gameEventsReachTheChannelsAndUnlockPlayGamesAchievements() throws Exception {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity game = controller.get();
		RaltatecAndroidSdk.getInstance(game).loginGPGS();
		waitFor(() -> GooglePlayGameServicesExecutor.getInstance(game).isSignedIn());
		// Cleared after the sign-in so that the exact comparison below sees only requests caused
		// by game events.
		Games.REQUESTS.clear();

		game.OnCharacterCreation_RaltatecAndroidSdk("7", "Arjuna");
		game.OnAchieveLevel_RaltatecAndroidSdk(15);
		// Quantity 2 at a price of 15000 gives the value=30000.0 that Firebase's purchase event
		// must carry.
		game.OnTopup_RaltatecAndroidSdk(2, 15000, "IDR");
		game.OnCompleteTutorial_RaltatecAndroidSdk();
		game.OnUpdateStart_RaltatecAndroidSdk("100", "101", "patch 2");
		game.OnUpdateFinish_RaltatecAndroidSdk("100", "101", "patch 2");
		game.OnNavigate_RaltatecAndroidSdk("shop");
		// A mission completed with an item logs that item under its own id.
		RaltatecAndroidSdk.getEvents().onMissionStart("m1", "boss");
		// The mission starts before it completes, and the completion names the item "gem7" that
		// the log must show as an id.
		RaltatecAndroidSdk.getEvents().onMissionComplete("m1", "boss", true, 3, "gems", "gem7");

		// Level 15 unlocks the level achievements up to 15 (of 10 and 30); a top-up, the first VIP one.
		assertEquals(Arrays.asList("unlock ach_level_10", "unlock ach_vip"), Games.REQUESTS);
		assertTrue(FirebaseAnalytics.sCalls.toString(), FirebaseAnalytics.sCalls.containsAll(Arrays.asList(
				"logEvent level_up {value=15.0}", "logEvent purchase {currency=IDR, price=15000.0, quantity=2.0, value=30000.0}",
				"logEvent tutorial_complete {}", "logEvent navigate {label=shop, location=shop}")));
		String log = uploaded(controller);
		for (String name : new String[] {"create_character", "achieve_level", "complete_tutorial", "start_update", "complete_update", "navigate", "complete_mission"}) {
			assertTrue(name, log.contains("\"name\":\"" + name + "\""));
		}
		assertTrue(log, log.contains("\"id\":\"gem7\""));
		// The top-up reaches Firebase as a purchase event but is not among the events of the SDK's
		// own log.
		assertFalse(log.contains("\"name\":\"purchase\""));
	}
}
