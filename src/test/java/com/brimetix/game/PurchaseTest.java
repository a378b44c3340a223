/*
 * Opens a top-up from the game twice. Before any server is chosen, the SDK shows an error and
 * finishes. After SetServerInfo, the channel dialog lists two channels, and choosing the first
 * creates transaction TXN1 on the server before the SDK stops with its permission message. The
 * top-up activity is built from the intent the game started for result, because Robolectric
 * records it without launching it.
 */
package com.brimetix.game;

import static id.co.raltatec.android.sdk.SdkTestHelper.chooseChannel;
import static id.co.raltatec.android.sdk.SdkTestHelper.click;
import static id.co.raltatec.android.sdk.SdkTestHelper.dialog;
import static id.co.raltatec.android.sdk.SdkTestHelper.signUp;
import static id.co.raltatec.android.sdk.SdkTestHelper.text;
import static id.co.raltatec.android.sdk.SdkTestHelper.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.view.ViewGroup;

import id.co.raltatec.android.sdk.common.SdkUtils;
import id.co.raltatec.android.sdk.core.manager.SharedPreferencesManager;
import id.co.raltatec.android.sdk.ui.activity.RaltatecTopupActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.server.StandInServer;

/** A8: the game's top-up of one product. No licence key is made, so it ends at the SDK's check. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

	private final StandInServer mServer = new StandInServer();

	@After
	public void tearDown() {
		mServer.stop();
	}

	private static RaltatecTopupActivity topup(MainActivity aGame, String aSku) {
		aGame.Purchase_RaltatecAndroidSdk(12, aSku, 60, "android");
		// Reads the intent the purchase call started for result and sets up the top-up activity
		// from it.
		return Robolectric.buildActivity(RaltatecTopupActivity.class, shadowOf(aGame).getNextStartedActivityForResult().intent).setup().get();
	}

	@Test
	public void purchaseNeedsAServerThenInitsATopupOnItUpToTheLicenceCheck() throws Exception {
		mServer.start(StandInServer.KDefaultPort);
		MainActivity game = Robolectric.buildActivity(MainActivity.class).setup().get();
		signUp(game, "buyer");

		RaltatecTopupActivity topup = topup(game, "gems_60");
		DialogFragment status = dialog(topup, "StatusDialogFragment");
		assertEquals(topup.getString(SdkUtils.msgServerNotSelected), text(status, "txtLabel"));
		click(status, "btnOk");
		// Confirming the error finishes the top-up activity, so no purchase can continue without a
		// chosen server.
		assertTrue(topup.isFinishing());

		// The server id given here is stored on the transaction as the string "101".
		game.SetServerInfo_RaltatecAndroidSdk(101, "S1 Dawn", "s1.localhost", 0, 0);
		topup = topup(game, "gems_60");
		assertEquals(2, ((ViewGroup) view(dialog(topup, "PaymentChannelsDialogFragment"), "llSupportedChannel")).getChildCount());
		assertTrue(SdkUtils.isFileExist(topup, "default") && SdkUtils.isFileExist(topup, "web"));
		chooseChannel(topup, 0);

		assertEquals(topup.getString(SdkUtils.msgAppNoOpPerm), text(dialog(topup, "StatusDialogFragment"), "txtLabel"));
		// TXN1 is the key of the first transaction on this test's new server.
		StandInServer.Transaction txn = mServer.getTransactions().get("TXN1");
		assertEquals("gems_60", txn.mRate.getSku());
		assertEquals("101", txn.mServerId);
		assertEquals("buyer", txn.mAccount.mUsername);
		// Nothing was stored on the device as a pending transaction.
		assertNull(SharedPreferencesManager.getInstance(topup).loadPendingTransactions());
	}
}
