/*
 * Checks that RaltatecAndroidSdk's Play Games calls reach the Games client and open the expected
 * screens. setUp signs the shared executor out and clears Games.REQUESTS. signedIn polls the
 * stored auto-login flag that the SDK's listener saves. Started screens are read from the shadow
 * activity by request code: 9002 for achievements and 9003 for leaderboards. The second test
 * checks that an achievements request made while signed out opens once after the sign-in it
 * causes, and is not replayed by a later sign-in.
 */
package id.co.raltatec.android.sdk;

import static id.co.raltatec.android.sdk.SdkTestHelper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.google.android.gms.games.Games;
import com.google.android.gms.games.stats.PlayerStats;
import com.google.firebase.analytics.FirebaseAnalytics;

import id.co.raltatec.android.gameservices.GooglePlayGameServicesExecutor;
import id.co.raltatec.android.gameservices.MgPlayerStats;
import id.co.raltatec.android.sdk.core.manager.SharedPreferencesManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class PlayGamesTest {

	private Activity mGame;
	private RaltatecAndroidSdk mSdk;

	@Before
	public void setUp() {
		mGame = Robolectric.buildActivity(Activity.class).setup().get();
		mSdk = RaltatecAndroidSdk.getInstance(mGame);
		// Play Games is one process-wide client: start each test signed out.
		GooglePlayGameServicesExecutor.getInstance(mGame).signOut();
		// Cleared so the exact request list asserted below holds only this test's calls.
		Games.REQUESTS.clear();
	}

	/** Signed in once the SDK's listener has kept the automatic sign-in for the next start. */
	private boolean signedIn() {
		return SharedPreferencesManager.getInstance(mGame).loadAllowAutoLoginGPGS();
	}

	private void assertLeaderboard(String aId) {
		IntentForResult board = shadowOf(mGame).getNextStartedActivityForResult();
		// 9003 is the leaderboard screen's request code; the board's id travels in the
		// leaderboard_id extra.
		assertEquals(9003, board.requestCode);
		assertEquals(aId, board.intent.getStringExtra("leaderboard_id"));
	}

	@Test
	public void playGamesCallsReachTheGamesClient() throws Exception {
		mSdk.loginGPGS();
		waitFor(this::signedIn);

		mSdk.unlockAchievement("ach_explorer");
		mSdk.unlockIncrementalAchievement("ach_vip", 3);
		mSdk.setLeaderboard("lb_power", 1500);
		// Requests reach the client in the order the SDK was called.
		assertEquals(Arrays.asList("unlock ach_explorer", "increment ach_vip 3", "submitScore lb_power 1500"), Games.REQUESTS);

		mSdk.openGPGSAchievements();
		assertEquals(9002, shadowOf(mGame).getNextStartedActivityForResult().requestCode);
		// Without an id, the first leaderboard of the string mg_gpgs_leaderboard.
		mSdk.openGPGSLeaderboards();
		assertLeaderboard("lb_power");
		// A given id is passed through as it is.
		mSdk.openGPGSLeaderboards("lb_wealth");
		assertLeaderboard("lb_wealth");

		List<MgPlayerStats> stats = new ArrayList<>();
		Games.setPlayerStats(new PlayerStats(120f, 0.25f, 2, 0.5f, 4, 37, 0.8f, 0.6f, 0.7f, 9.5f));
		// Fetching stats also logs a player_stats event to FirebaseAnalytics.
		mSdk.getPlayerStats(mGame, stats::add);
		waitFor(() -> !stats.isEmpty());
		assertEquals(37, stats.get(0).getNumberOfSessions());
		// The recorded calls serve as the failure message, so a miss shows what was logged.
		assertTrue(FirebaseAnalytics.sCalls.toString(), FirebaseAnalytics.sCalls.stream().anyMatch(c -> c.startsWith("logEvent player_stats ")));
	}

	@Test
	public void achievementsAskedForSignedOutOpenAfterTheSignInAndALaterSignInOpensNothing() throws Exception {
		// Asked while signed out, the SDK signs in first and opens achievements once the sign-in
		// completes.
		mSdk.openGPGSAchievements();
		waitFor(this::signedIn);
		assertEquals(9002, shadowOf(mGame).getNextStartedActivityForResult().requestCode);

		// Signed out (as the user center does), then signed in again by the game.
		GooglePlayGameServicesExecutor.getInstance(mGame).signOut();
		mSdk.loginGPGS();
		waitFor(this::signedIn);
		// Nothing is started: the earlier request was used up by the sign-in it caused.
		assertNull(shadowOf(mGame).getNextStartedActivityForResult());
	}
}
