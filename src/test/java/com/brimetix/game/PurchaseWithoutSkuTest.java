/*
 * Drives a purchase with an empty SKU from the game screen into the top-up screen. There, channel
 * 1 must open a web dialog for the stored token, and channel 0 a grid of rates whose second entry
 * is tapped. The server started in the test records the transaction that the last assertion reads.
 */
package com.brimetix.game;

import static id.co.raltatec.android.sdk.SdkTestHelper.chooseChannel;
import static id.co.raltatec.android.sdk.SdkTestHelper.dialog;
import static id.co.raltatec.android.sdk.SdkTestHelper.signUp;
import static id.co.raltatec.android.sdk.SdkTestHelper.text;
import static id.co.raltatec.android.sdk.SdkTestHelper.view;
import static id.co.raltatec.android.sdk.SdkTestHelper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;
import android.widget.GridView;

import id.co.raltatec.android.sdk.common.SdkUtils;
import id.co.raltatec.android.sdk.core.manager.SharedPreferencesManager;
import id.co.raltatec.android.sdk.ui.activity.RaltatecTopupActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.server.StandInServer;

/** A8 without a product: the web channel's page, then the denominations picker. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseWithoutSkuTest {

	/**
	 * Each test instance gets one server, and tearDown stops it even when an assertion fails, so
	 * the next test can start it again.
	 */
	private final StandInServer mServer = new StandInServer();

	@After
	public void tearDown() {
		mServer.stop();
	}

	@Test
	public void theWebChannelShowsItsPageAndTheDenominationsPickerInitsTheTappedRate() throws Exception {
		mServer.start(StandInServer.KDefaultPort);
		MainActivity game = Robolectric.buildActivity(MainActivity.class).setup().get();
		signUp(game, "buyer");
		game.SetServerInfo_RaltatecAndroidSdk(101, "S1 Dawn", "s1.localhost", 0, 0);
		game.Purchase_RaltatecAndroidSdk(12, "", 0, "android");
		// Robolectric records the started intent instead of launching it, so the top-up screen is
		// built by hand from that intent to receive the game's extras.
		RaltatecTopupActivity topup = Robolectric.buildActivity(RaltatecTopupActivity.class, shadowOf(game).getNextStartedActivityForResult().intent).setup().get();

		chooseChannel(topup, 1);
		WebView page = (WebView) view(dialog(topup, "WebViewDialogFragment"), "wvTopupOther");
		// endsWith leaves host and port out of the check, and the token is read through the top-up
		// screen's preferences at assertion time.
		assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("/billing/product/other?token=" + SharedPreferencesManager.getInstance(topup).loadMgToken()));
		dialog(topup, "WebViewDialogFragment").getDialog().cancel();
		// Idling the main looper finishes the cancelled dialog's dismissal before channel 0 opens
		// its own dialog.
		shadowOf(Looper.getMainLooper()).idle();

		chooseChannel(topup, 0);
		GridView rates = (GridView) view(dialog(topup, "TopupDenominationDialogFragment"), "gvNominal");
		// The rates arrive asynchronously, so the test waits until the adapter holds all three.
		waitFor(() -> rates.getAdapter().getCount() == 3);
		// Populating lays out the grid's children so that getChildAt(1) returns a view to click.
		shadowOf(rates).populateItems();
		rates.performItemClick(rates.getChildAt(1), 1, 1);

		assertEquals(topup.getString(SdkUtils.msgAppNoOpPerm), text(dialog(topup, "StatusDialogFragment"), "txtLabel"));
		// Position 1, the second of the three rates, must be the rate saved with the first
		// transaction, TXN1.
		assertEquals("gems_300", mServer.getTransactions().get("TXN1").mRate.getSku());
	}
}
