/*
 * Drives GooglePlayGameServicesExecutor through sign-in, achievements, leaderboard scores, player
 * stats and sign-out, and checks that each request lands in Games.REQUESTS in call order and that
 * the listener hears each sign-in and sign-out. setUp signs the shared executor out and clears the
 * recorded requests and stats, so every test starts from the same state. The connection completes
 * on other threads, so waitFor polls the main looper until a result arrives. The second test
 * covers the signed-out path: requests are dropped, stats come back null, and opening achievements
 * signs in first.
 */
package id.co.raltatec.android.gameservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.google.android.gms.games.Games;
import com.google.android.gms.games.stats.PlayerStats;

import id.co.raltatec.android.common.TError;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GooglePlayGameServicesExecutorTest {

	private final List<String> mEvents = new ArrayList<>();
	private final List<MgPlayerStats> mStats = new ArrayList<>();
	private Activity mActivity;
	private GooglePlayGameServicesExecutor mExecutor;

	@Before
	public void setUp() {
		mActivity = Robolectric.buildActivity(Activity.class).setup().get();
		// The executor is a process-wide singleton: start each test signed out.
		mExecutor = GooglePlayGameServicesExecutor.getInstance(mActivity, null);
		// The executor is signed out while its listener is still null, so this sign-out adds
		// nothing to mEvents and each test's first event is its own sign-in.
		mExecutor.signOut();
		// Asking again with a listener installs the recording one; the events asserted below come
		// only through it.
		mExecutor = GooglePlayGameServicesExecutor.getInstance(mActivity, new MGooglePlayGameServicesExecutorListener() {
			@Override
			public void onSignedIn(TError aError, int aRequestCode, String aMessage) {
				mEvents.add("signedIn " + aError + " " + aRequestCode);
			}

			@Override
			public void onSignedOut(TError aError) {
				mEvents.add("signedOut " + aError);
			}
		});
		// Both are cleared so the exact request list asserted after sign-out holds no requests
		// from an earlier test.
		Games.REQUESTS.clear();
		Games.setPlayerStats(null);
	}

	/** Runs the main looper until aDone holds: the real GoogleApiClient connects on its own threads. */
	private static void waitFor(BooleanSupplier aDone) throws InterruptedException {
		// 500 rounds of 10 ms give about five seconds; idling the main looper each round delivers
		// callbacks posted to it.
		for (int i = 0; i < 500 && !aDone.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// A timeout fails the test here instead of letting later assertions read empty lists.
		assertTrue(aDone.getAsBoolean());
	}

	private void signIn() throws InterruptedException {
		mExecutor.signIn();
		waitFor(() -> !mEvents.isEmpty());
	}

	private void loadStats() throws InterruptedException {
		// Cleared so the wait below waits for this call's stats, not an earlier result.
		mStats.clear();
		mExecutor.checkPlayerStats(aStats -> mStats.add(aStats));
		waitFor(() -> !mStats.isEmpty());
	}

	@Test
	public void signsInRecordsAchievementsScoresAndStatsThenSignsOut() throws InterruptedException {
		signIn();
		// 9001 is the request code of a plain sign-in; a sign-in started by displayAchievements
		// reports 9002 instead.
		assertEquals("signedIn KErrNone 9001", mEvents.get(0));
		assertTrue(mExecutor.isSignedIn());

		mExecutor.unlockAchievement("ach_level_10");
		mExecutor.unlockIncrementalAchievement("ach_vip", 3);
		mExecutor.setLeaderboard("lb_power", 1500);
		// The assertions below show which arguments come back: 37 as the session count, 0.25 as
		// churn probability and 9.5 as spend over the next 28 days.
		Games.setPlayerStats(new PlayerStats(120f, 0.25f, 2, 0.5f, 4, 37, 0.8f, 0.6f, 0.7f, 9.5f));
		loadStats();
		MgPlayerStats stats = mStats.get(0);
		assertEquals(37, stats.getNumberOfSessions());
		assertEquals(0.25f, stats.getChurnProbability(), 0f);
		assertEquals(9.5f, stats.getTotalSpendNext28Days(), 0f);

		mExecutor.signOut();
		// signOut is itself recorded, after the three requests, in the order they were made.
		assertEquals(Arrays.asList("unlock ach_level_10", "increment ach_vip 3", "submitScore lb_power 1500", "signOut"),
				Games.REQUESTS);
		assertEquals("signedOut KErrNone", mEvents.get(1));
		assertFalse(mExecutor.isSignedIn());
	}

	@Test
	public void dropsRequestsWhileSignedOutAndWrapsMissingStats() throws InterruptedException {
		mExecutor.unlockAchievement("ach_level_10");
		mExecutor.setLeaderboard("lb_power", 1500);
		mExecutor.checkPlayerStats(aStats -> mStats.add(aStats));
		assertTrue(Games.REQUESTS.isEmpty());
		// While signed out, the callback runs at once with null, so no waitFor is needed.
		assertEquals(Arrays.asList((MgPlayerStats) null), mStats);

		// Opening the achievements while signed out signs in first, under the achievements' code.
		mExecutor.displayAchievements();
		waitFor(() -> !mEvents.isEmpty());
		assertEquals("signedIn KErrNone 9002", mEvents.get(0));

		// Signed in, but Play Games holds no stats for the player yet.
		loadStats();
		// With no stats set, the callback gets an object rather than null, and its fields read
		// KUnset.
		assertEquals(MgPlayerStats.KUnset, mStats.get(0).getNumberOfSessions());
		assertEquals(MgPlayerStats.KUnset, mStats.get(0).getChurnProbability(), 0f);
	}
}
