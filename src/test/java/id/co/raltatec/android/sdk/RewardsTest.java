/*
 * Checks the reward flow of RaltatecAndroidSdk against the server and an ad video's reward from
 * MobileAds. checkReward asks for a reward of one type, waits for the callback and returns the
 * reward, leaving the error at index 0 of mResults. notifyRewardSuccess redeems a reward by its
 * id, after which its type leaves the stored list from loadRewardTypes. The ad test sets rewards
 * in MobileAds.sRewards under the AdMob app id the game initialised with.
 */
package id.co.raltatec.android.sdk;

import static id.co.raltatec.android.sdk.SdkTestHelper.dialog;
import static id.co.raltatec.android.sdk.SdkTestHelper.signUp;
import static id.co.raltatec.android.sdk.SdkTestHelper.startGame;
import static id.co.raltatec.android.sdk.SdkTestHelper.text;
import static id.co.raltatec.android.sdk.SdkTestHelper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.brimetix.game.MainActivity;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;

import id.co.raltatec.android.common.TError;
import id.co.raltatec.android.sdk.core.manager.RewardManagerAdVideoListener;
import id.co.raltatec.android.sdk.core.manager.SharedPreferencesManager;
import id.co.raltatec.android.sdk.core.model.SReward;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.server.StandInServer;

/**
 * The reward types on offer come from the server's /game/init; one that was given is no longer
 * asked for.
 */
@RunWith(RobolectricTestRunner.class)
public class RewardsTest {

	private final StandInServer mServer = new StandInServer();
	private final List<Object> mResults = new ArrayList<>();

	@After
	public void tearDown() {
		mServer.stop();
	}

	private SReward checkReward(MainActivity aGame, String aType) throws InterruptedException {
		// Cleared so the wait waits for this call's answer.
		mResults.clear();
		RaltatecAndroidSdk.getInstance(aGame).checkReward(aGame, "7", aType, (aError, aReward) -> {
			mResults.add(aError);
			mResults.add(aReward);
		});
		waitFor(() -> !mResults.isEmpty());
		// The callback adds the error, then the reward, so index 1 holds the reward, which may be
		// null.
		return (SReward) mResults.get(1);
	}

	@Test
	public void rewardsAreGivenOrCheckedThenRedeemedOnce() throws Exception {
		mServer.start(StandInServer.KDefaultPort);
		MainActivity game = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Sign-up waits until the loading dialog is gone.
		waitFor(() -> game.getFragmentManager().findFragmentByTag("StaticLoadingDialogFragment") == null);
		signUp(game, "budi");
		game.SetServerInfo_RaltatecAndroidSdk(101, "7", "Arjuna", 10, 0);
		RaltatecAndroidSdk sdk = RaltatecAndroidSdk.getInstance(game);
		SharedPreferencesManager prefs = SharedPreferencesManager.getInstance(game);

		// Two rewards pending at once; after one is redeemed, a new one takes an id of its own, so
		// the other stays redeemable.
		SReward share = checkReward(game, "share");
		assertEquals(TError.KErrNone, mResults.get(0));
		SReward video = checkReward(game, "video");
		sdk.notifyRewardSuccess(game, "7", "share", share.getRewardId());
		// Redemption goes through the server, so the test waits until the type leaves the stored
		// list.
		waitFor(() -> !prefs.loadRewardTypes().contains("share"));
		checkReward(game, "rate");
		sdk.notifyRewardSuccess(game, "7", "video", video.getRewardId());
		waitFor(() -> !prefs.loadRewardTypes().contains("video"));

		sdk.notifyReward(game, "7", "rate");
		// The status message names the type that was sent.
		assertEquals("Your rate reward has been sent.", text(dialog(game, "StatusDialogFragment"), "txtLabel"));

		// Given once, a type is no longer offered: the SDK answers without asking the server.
		assertNull(checkReward(game, "video"));
		assertEquals(TError.KErrNotFound, mResults.get(0));
	}

	@Test
	public void anAdVideoClosesWithoutARewardUntilOneIsSetForTheManifestsAdMobId() throws Exception {
		mServer.start(StandInServer.KDefaultPort);
		MainActivity game = startGame();
		String admobId = "ca-app-pub-0000000000000000~0000000000";
		// startGame initialises MobileAds with the manifest's AdMob id.
		assertTrue(MobileAds.sCalls.contains("initialize " + admobId));
		// Each result is added as error, type, amount.
		RewardManagerAdVideoListener listener = (aError, aType, aAmount) -> Collections.addAll(mResults, aError, aType, aAmount);

		RaltatecAndroidSdk.getInstance(game).showAdVideo(game, listener);
		// With no reward set for that id, the video closes as KErrCancel with a null type and
		// amount 0.
		assertEquals(Arrays.asList(TError.KErrCancel, null, 0), mResults);

		mResults.clear();
		// A reward stored under the same id is what the next video gives back.
		MobileAds.sRewards.put(admobId, new RewardItem("gems", 25));
		RaltatecAndroidSdk.getInstance(game).showAdVideo(game, listener);
		assertEquals(Arrays.asList(TError.KErrNone, "gems", 25), mResults);
	}
}
