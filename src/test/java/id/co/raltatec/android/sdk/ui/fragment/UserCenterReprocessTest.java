/*
 * Checks that the user center's reprocess button reopens the top-up for a saved pending purchase.
 * Using the game's MainActivity, the test signs up against the StandInServer, sets server info,
 * saves a pending STransaction, opens the user center and clicks the button. The started top-up
 * intent must carry the pending SKU. Choosing channel 0 must end at the msgAppNoOpPerm status,
 * with no transaction recorded on the server.
 */
package id.co.raltatec.android.sdk.ui.fragment;

import static id.co.raltatec.android.sdk.SdkTestHelper.chooseChannel;
import static id.co.raltatec.android.sdk.SdkTestHelper.dialog;
import static id.co.raltatec.android.sdk.SdkTestHelper.signUp;
import static id.co.raltatec.android.sdk.SdkTestHelper.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.brimetix.game.MainActivity;

import id.co.raltatec.android.sdk.common.SdkUtils;
import id.co.raltatec.android.sdk.common.ViewUtil;
import id.co.raltatec.android.sdk.core.manager.SharedPreferencesManager;
import id.co.raltatec.android.sdk.core.model.STransaction;
import id.co.raltatec.android.sdk.ui.activity.RaltatecTopupActivity;
import id.co.raltatec.android.sdk.ui.activity.RaltatecUserCenterActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.server.StandInServer;

/** A7: the user center's "reprocess a pending purchase" button. */
@RunWith(RobolectricTestRunner.class)
public class UserCenterReprocessTest {

	/**
	 * Started inside the test and stopped in tearDown, so the fixed port is released even if an
	 * assertion fails.
	 */
	private final StandInServer mServer = new StandInServer();

	@After
	public void tearDown() {
		mServer.stop();
	}

	@Test
	public void reprocessReopensTheTopupOfThePendingPurchaseUnderItsOwnTransaction() throws Exception {
		mServer.start(StandInServer.KDefaultPort);
		MainActivity game = Robolectric.buildActivity(MainActivity.class).setup().get();
		signUp(game, "buyer");
		// Server info is set before the user center opens, as the game would set it after picking
		// a server.
		game.SetServerInfo_RaltatecAndroidSdk(101, "S1 Dawn", "s1.localhost", 0, 0);
		// A purchase Google charged and the server did not confirm is kept as the top-up keeps it.
		SharedPreferencesManager.getInstance(game).savePendingTransaction(new STransaction("TXN7", "GPA.1", "gems_300", 300, "android"));
		game.DisplayUserCenter_RaltatecAndroidSdk();
		// The intent the game started is rebuilt as the user center. The button must be visible
		// because a pending transaction was saved.
		Activity center = Robolectric.buildActivity(RaltatecUserCenterActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();

		View reprocess = center.findViewById(ViewUtil.getId("btnReprocessTransaction"));
		assertEquals(View.VISIBLE, reprocess.getVisibility());
		assertTrue(reprocess.performClick());
		// The top-up is started for a result, and its intent must carry the pending purchase's
		// SKU.
		Intent started = shadowOf(center).getNextStartedActivityForResult().intent;
		assertEquals("gems_300", started.getStringExtra("id.co.raltatec.android.sdk.topup.sku"));
		RaltatecTopupActivity topup = Robolectric.buildActivity(RaltatecTopupActivity.class, started).setup().get();
		// Channel 0 ends at the msgAppNoOpPerm status, and the empty transaction list shows no new
		// purchase reached the server.
		chooseChannel(topup, 0);

		assertEquals(topup.getString(SdkUtils.msgAppNoOpPerm), text(dialog(topup, "StatusDialogFragment"), "txtLabel"));
		assertTrue(mServer.getTransactions().isEmpty());
	}
}
