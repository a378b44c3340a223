/*
 * Drives TopupManager against the server on KDefaultPort from a signed-up game. It fetches the
 * channel list and then the billing rates, and runs two init top-ups: the first is recorded as a
 * transaction and then fails with the no-permission message, and the second is refused as an
 * unsupported channel. The listener fills per-test lists, and waitFor polls them because results
 * arrive on the main looper after network calls.
 */
package id.co.raltatec.android.sdk.core.manager;

import static id.co.raltatec.android.sdk.SdkTestHelper.signUp;
import static id.co.raltatec.android.sdk.SdkTestHelper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brimetix.game.MainActivity;

import id.co.raltatec.android.common.TError;
import id.co.raltatec.android.sdk.common.SdkUtils;
import id.co.raltatec.android.sdk.core.model.SSupportedChannel;
import id.co.raltatec.android.sdk.core.model.STopUpDenomination;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.server.StandInServer;

/** D4: TopupManager's own calls, in the game's activity. No licence key is made. */
@RunWith(RobolectricTestRunner.class)
public class TopupManagerTest {

	/**
	 * Each test instance gets its own server, and tearDown stops it even when the test fails.
	 */
	private final StandInServer mServer = new StandInServer();
	private final List<SSupportedChannel> mChannels = new ArrayList<>();
	private final List<STopUpDenomination> mRates = new ArrayList<>();
	/**
	 * Holds the failure messages and, with a "success " prefix, the SKUs of successful top-ups, so
	 * one list records every outcome in order.
	 */
	private final List<String> mFailures = new ArrayList<>();

	private final TopupManagerListener mListener = new TopupManagerListener() {
		@Override
		public void onFailed(TError aError, String aMessage) {
			mFailures.add(aMessage);
		}

		@Override
		public void onGetSupportedPaymentChannelSuccess(List<SSupportedChannel> aChannels) {
			mChannels.addAll(aChannels);
		}

		@Override
		public void onGetBillingRatesSuccess(List<STopUpDenomination> aRates) {
			mRates.addAll(aRates);
		}

		@Override
		public void onExecuteTopupSuccess(STopUpDenomination aItem) {
			mFailures.add("success " + aItem.getSku());
		}
	};

	@After
	public void tearDown() {
		// Stops the server so the next test can start one on the same port.
		mServer.stop();
	}

	@Test
	public void channelsRatesAndInitLeadToThePurchaseUpToTheLicenceCheck() throws Exception {
		mServer.start(StandInServer.KDefaultPort);
		MainActivity game = Robolectric.buildActivity(MainActivity.class).setup().get();
		signUp(game, "buyer");
		// The server id 101 set here is the one the init top-up's transaction records.
		game.SetServerInfo_RaltatecAndroidSdk(101, "S1 Dawn", "s1.localhost", 0, 0);
		TopupManager manager = TopupManager.getInstance(game, null);

		manager.getSupportedPaymentChannelGroup(null, 12, null, null, mListener);
		waitFor(() -> !mChannels.isEmpty());
		assertEquals("Google Play", mChannels.get(0).getLabel());
		assertEquals("web", mChannels.get(1).getType());
		// Checks both the web channel's ready flag and that a file named web now exists in the
		// app's storage.
		assertTrue(mChannels.get(1).isReady() && SdkUtils.isFileExist(game, "web"));

		manager.getBillingRates((short) 15, null, null, mListener);
		waitFor(() -> !mRates.isEmpty());
		assertEquals(3, mRates.size());

		manager.executeInitTopup(mRates.get(0), (short) 15, "android", mListener);
		// The first outcome is a failure carrying the no-permission message, not a success.
		waitFor(() -> !mFailures.isEmpty());
		assertEquals(game.getString(SdkUtils.msgAppNoOpPerm), mFailures.get(0));
		// The transaction reached the server, with the server id set earlier, before the top-up
		// failed.
		assertEquals("101", mServer.getTransactions().get("TXN1").mServerId);

		// A channel the server does not bill through
		manager.executeInitTopup(mRates.get(1), (short) 11, "android", mListener);
		// Waits for a second entry, because the first one stays in the list.
		waitFor(() -> mFailures.size() == 2);
		assertEquals(game.getString(SdkUtils.msgMethodNotSupported), mFailures.get(1));
	}
}
