/*
 * Checks app invites from start to end against the server in mServer. One game opens invites and
 * gets its content without an error. A second game, launched from an invite app link, signs up
 * another player, and checkAppInvites registers the referral with the device's Android id only
 * once. playing() builds a game, waits for its loading dialog to close, signs a player up and sets
 * the server info before any SDK call is made.
 */
package id.co.raltatec.android.sdk;

import static id.co.raltatec.android.sdk.SdkTestHelper.signUp;
import static id.co.raltatec.android.sdk.SdkTestHelper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

import com.brimetix.game.MainActivity;
import com.facebook.share.widget.AppInviteDialog;

import id.co.raltatec.android.common.TError;
import id.co.raltatec.android.sdk.core.manager.SharedPreferencesManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class AppInvitesTest {

	private final StandInServer mServer = new StandInServer();

	@After
	public void tearDown() {
		// Stopped after each test so the next one can start on the same port.
		mServer.stop();
	}

	private static MainActivity playing(Intent aLaunch, String aPlayer) throws InterruptedException {
		MainActivity game = Robolectric.buildActivity(MainActivity.class, aLaunch).setup().get();
		// Sign-up waits until the loading dialog is gone.
		waitFor(() -> game.getFragmentManager().findFragmentByTag("StaticLoadingDialogFragment") == null);
		signUp(game, aPlayer);
		game.SetServerInfo_RaltatecAndroidSdk(101, "7", "Arjuna", 10, 0);
		return game;
	}

	@Test
	public void inviteContentComesFromTheServerAndTheInvitedInstallIsRegisteredOnce() throws Exception {
		mServer.start(StandInServer.KDefaultPort);
		MainActivity inviter = playing(new Intent(), "adinda");
		List<TError> results = new ArrayList<>();
		// The callback stays uncalled here, since the invite goes no further than the server's
		// answer.
		RaltatecAndroidSdk.getInstance(inviter).openAppInvites(inviter, "7", (aError, aMessage) -> results.add(aError));
		shadowOf(Looper.getMainLooper()).idle();
		waitFor(() -> inviter.getFragmentManager().findFragmentByTag("StaticLoadingDialogFragment") == null);
		// The server's answer is good (no message shows); Facebook's invite dialog (real) shows only
		// with the Facebook app installed, so the invite goes no further here.
		assertNull(inviter.getFragmentManager().findFragmentByTag("StatusDialogFragment"));
		assertFalse(AppInviteDialog.canShow());
		assertTrue(results.isEmpty());

		// The invited player's game is opened from the invite's app link, as Facebook opens it.
		RaltatecAndroidSdk.getInstance(inviter).silentLogout();
		Bundle appLink = new Bundle();
		// The referral is "INV" plus the inviter's account id, and the server records that same
		// string against the invited account.
		appLink.putString("target_url", "http://localhost:18087/v1/game/invite?referral=INV" + mServer.getAccount("adinda").mId);
		MainActivity invited = playing(new Intent().putExtra("al_applink_data", appLink), "budi");
		// Set before checkAppInvites, so the server receives this id for the device.
		Settings.Secure.putString(invited.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
		RaltatecAndroidSdk.getInstance(invited).checkAppInvites(invited, "8");
		// The stored flag is set once the invite is registered, which ends the wait.
		waitFor(() -> SharedPreferencesManager.getInstance(invited).hasDoneInvites());
		assertEquals("INV" + mServer.getAccount("adinda").mId, mServer.getInvites().get(mServer.getAccount("budi").mId));
		// The device is named by its Android id
		assertEquals("a1b2c3d4e5f60718", mServer.getInviteDevices().get(mServer.getAccount("budi").mId));

		mServer.getInvites().clear();
		RaltatecAndroidSdk.getInstance(invited).checkAppInvites(invited, "8");
		// No flag changes on a repeat, so the test sleeps for a fixed time, then idles; the empty
		// map shows no second registration.
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(mServer.getInvites().isEmpty());
	}
}
