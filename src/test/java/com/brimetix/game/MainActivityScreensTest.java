/*
 * Each test starts the server, builds the game and waits until the loading dialog has gone, so the
 * start's handshake has finished before any game call. Tests then call game methods and check what
 * those started, through the next started activity and its request code, what preferences were
 * saved, or the server's records. The user center and its buttons are exercised by building an
 * activity from the intent the game started, because Robolectric records started activities
 * without launching them.
 */
package com.brimetix.game;

import static id.co.raltatec.android.sdk.SdkTestHelper.dialog;
import static id.co.raltatec.android.sdk.SdkTestHelper.signUp;
import static id.co.raltatec.android.sdk.SdkTestHelper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.games.Games;
import com.google.firebase.analytics.FirebaseAnalytics;

import id.co.raltatec.android.sdk.common.SdkUtils;
import id.co.raltatec.android.sdk.common.ViewUtil;
import id.co.raltatec.android.sdk.core.manager.SharedPreferencesManager;
import id.co.raltatec.android.sdk.ui.activity.RaltatecUserCenterActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import standin.server.StandInServer;

/**
 * The game's calls that set the server, open the user center and rate the game, after the start's
 * handshake with the stand-in API server.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityScreensTest {

	private final StandInServer mServer = new StandInServer();
	private MainActivity mGame;

	@Before
	public void setUp() throws Exception {
		mServer.start(StandInServer.KDefaultPort);
		mGame = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The loading dialog's removal marks the end of the handshake; the game calls in the tests
		// rely on it having finished.
		waitFor(() -> mGame.getFragmentManager().findFragmentByTag("StaticLoadingDialogFragment") == null);
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	private RaltatecUserCenterActivity openUserCenter() {
		mGame.DisplayUserCenter_RaltatecAndroidSdk();
		// Builds the user center from the intent the game's call just recorded.
		return Robolectric.buildActivity(RaltatecUserCenterActivity.class, shadowOf(mGame).getNextStartedActivity()).setup().get();
	}

	/**
	 * Checks visibility first because performClick fires listeners even on a hidden view. It then
	 * asserts that a click listener actually ran; each failure message names the button.
	 */
	private static View tap(RaltatecUserCenterActivity aCenter, String aId) {
		View button = aCenter.findViewById(ViewUtil.getId(aId));
		assertEquals(aId, View.VISIBLE, button.getVisibility());
		assertTrue(aId, button.performClick());
		return button;
	}

	@Test
	public void setServerInfoSavesTheCharacterLogsInToTheServerAndStartsTheGame() throws Exception {
		signUp(mGame, "player1");
		// Needs the player signed up first; the server's record is expected to note server 102
		// afterwards.
		mGame.SetServerInfo_RaltatecAndroidSdk(102, "char7", "Hero", 12, 1);

		SharedPreferencesManager prefs = SharedPreferencesManager.getInstance(mGame);
		assertEquals(102, prefs.loadLastServer().getServerId());
		assertEquals("char7 Hero 12", prefs.loadLastCharId() + " " + prefs.loadLastCharName() + " " + prefs.loadLastLevel());
		// The server learns the last server id asynchronously, so the test waits for its account
		// record to show 102.
		waitFor(() -> mServer.getAccount("player1").mLastServerId == 102);
		assertTrue(FirebaseAnalytics.sCalls.toString(), FirebaseAnalytics.sCalls.stream().anyMatch(aCall -> aCall.startsWith("logEvent game_start")));
	}

	@Test
	public void userCenterOpensForASignedInPlayerAndEachButtonLeadsToItsScreen() throws Exception {
		mGame.DisplayUserCenter_RaltatecAndroidSdk();
		// Before anyone signs up, the call starts no activity.
		assertNull(shadowOf(mGame).getNextStartedActivity());
		signUp(mGame, "player1");
		RaltatecUserCenterActivity center = openUserCenter();

		// For a registered player the verify section is hidden; the guest test below checks the
		// reverse.
		assertEquals(View.GONE, center.findViewById(ViewUtil.getId("llVerifyUserAccount")).getVisibility());
		tap(center, "btnDisplayUserProfile");
		// The request code is read from an intent extra, not from a start for result.
		assertEquals(12, shadowOf(center).getNextStartedActivity().getIntExtra("id.co.raltatec.android.sdk.requestCode", 0));
		tap(center, "btnContactUs");
		assertEquals(16, shadowOf(center).getNextStartedActivity().getIntExtra("id.co.raltatec.android.sdk.requestCode", 0));
		tap(center, "btnAbout");
		dialog(center, "AboutDialogFragment");

		// Play Games: the toggle signs in through the real GoogleApiClient, then the screens open.
		TextView signIn = (TextView) center.findViewById(ViewUtil.getId("txtSigninGooglePlayGames"));
		tap(center, "btnSigninGooglePlayGames");
		// Sign-in is asynchronous; the label switching to the sign-out text marks it done.
		waitFor(() -> signIn.getText().toString().equals(center.getString(SdkUtils.lblSignoutGPGS)));
		tap(center, "btnGPGSAchievement");
		IntentForResult achievements = shadowOf(center).getNextStartedActivityForResult();
		assertEquals("com.google.android.gms.games.VIEW_ACHIEVEMENTS 9002", achievements.intent.getAction() + " " + achievements.requestCode);
		tap(center, "btnGPGSLeaderboard");
		assertEquals("lb_power", shadowOf(center).getNextStartedActivity().getStringExtra("leaderboard_id"));
		// A second tap on the same toggle signs out: the label goes back and "signOut" appears
		// among the Play Games requests.
		tap(center, "btnSigninGooglePlayGames");
		assertEquals(center.getString(SdkUtils.lblSigninGPGS), signIn.getText().toString());
		assertTrue(Games.REQUESTS.contains("signOut"));
	}

	@Test
	public void userCenterOffersAGuestToVerifyTheAccountInsteadOfTheProfile() throws Exception {
		// A sign-up with no username gives the guest whose user center this test checks.
		signUp(mGame, null);
		RaltatecUserCenterActivity center = openUserCenter();

		assertEquals(View.GONE, center.findViewById(ViewUtil.getId("btnDisplayUserProfile")).getVisibility());
		tap(center, "btnVerifyUserAccount");
		IntentForResult verify = shadowOf(center).getNextStartedActivityForResult();
		assertEquals(5, verify.requestCode);
		// The verify screen opens in update-credentials mode, so the guest keeps its member and
		// changes only its credentials.
		assertTrue(verify.intent.getBooleanExtra("id.co.raltatec.android.sdk.registration.updateCredentialsMode", false));
	}

	@Test
	public void silentRateOpensTheStorePageAndMarksTheGameRated() {
		mGame.SilentRateApps_RaltatecAndroidSdk();

		IntentForResult store = shadowOf(mGame).getNextStartedActivityForResult();
		assertEquals("market://details?id=com.raltatec.android.AOW 21", store.intent.getDataString() + " " + store.requestCode);
		// The game is marked rated as soon as the store page is started, with no result ever
		// returned to the activity.
		assertTrue(SharedPreferencesManager.getInstance(mGame).hasGivenRating());
	}
}
