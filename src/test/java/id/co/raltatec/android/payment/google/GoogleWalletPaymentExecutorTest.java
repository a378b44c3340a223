/*
 * Runs GoogleWalletPaymentExecutor purchases through IabHelper and checks the states its listener
 * sees, each recorded as "state error", with the last Purchase kept. buy() builds an executor for
 * a SKU and executes it, then idles the main looper so the whole flow ends before the assertions.
 * consume() does the same for a consume call after clearing the states. IabHelper.setPaid marks a
 * SKU as paid, and a paid SKU left unconsumed stays owned for the next purchase.
 */
package id.co.raltatec.android.payment.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.android.vending.billing.IabHelper;
import com.android.vending.billing.Purchase;

import id.co.raltatec.android.common.TError;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GoogleWalletPaymentExecutorTest {

	/** The licence key is a manifest setting that stays unset: no key is made here. */
	private static final String NO_KEY = null;

	private final Activity mActivity = Robolectric.buildActivity(Activity.class).setup().get();
	private final List<String> mStates = new ArrayList<>();
	private Purchase mPurchase;

	private final IGoogleWalletPaymentListener mListener = (aExecutor, aState, aError, aPurchase) -> {
		mStates.add(aState + " " + aError);
		mPurchase = aPurchase;
		return true;
	};

	private GoogleWalletPaymentExecutor buy(String aSku) {
		GoogleWalletPaymentExecutor executor = GoogleWalletPaymentExecutor.getInstance(mActivity, NO_KEY, aSku, "payload-1", mListener);
		executor.execute();
		shadowOf(Looper.getMainLooper()).idle();
		return executor;
	}

	private void consume(Runnable aConsume) {
		mStates.clear();
		aConsume.run();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void anUnpaidPurchaseGoesThroughSetupAndInventoryAndFails() {
		buy("gems_10");

		// States arrive in the order 0, 1, 4, 2; unpaid, step 4 finds nothing and step 2 ends in
		// KErrGeneral with no purchase.
		assertEquals("[0 KErrNone, 1 KErrNone, 4 KErrNotFound, 2 KErrGeneral]", mStates.toString());
		assertNull(mPurchase);
	}

	@Test
	public void aPaidPurchaseIsConsumedOnceAndItsSignatureIsRefused() {
		IabHelper.setPaid("gems_100");
		final GoogleWalletPaymentExecutor executor = buy("gems_100");

		// Paid, step 2 ends in KErrNone and hands back the purchase, carrying the SKU and payload
		// given to getInstance.
		assertEquals("[0 KErrNone, 1 KErrNone, 4 KErrNotFound, 2 KErrNone]", mStates.toString());
		final Purchase purchase = mPurchase;
		assertEquals("gems_100", purchase.getSku());
		assertEquals("payload-1", purchase.getDeveloperPayload());
		// With no key, verification is refused.
		assertFalse(GoogleWalletSignatureVerification.verify(NO_KEY, purchase.getOriginalJson(), purchase.getSignature()));

		consume(() -> executor.consumePurchase(purchase));
		assertEquals("[3 KErrNone]", mStates.toString());
		consume(() -> executor.consumePurchase(purchase));
		// Consuming the same purchase again reports KErrCompletion instead of a second success.
		assertEquals("[3 KErrCompletion]", mStates.toString());
	}

	@Test
	public void anOwnedPurchaseIsHandedBackAsPendingAndConsumedAsPending() {
		IabHelper.setPaid("gems_500");
		buy("gems_500");
		// The first purchase is left unconsumed, so the SKU stays owned; its states are cleared
		// away.
		mStates.clear();

		final GoogleWalletPaymentExecutor executor = buy("gems_500");
		// Steps 4 and 2 now report KErrAlreadyExists, and the owned purchase is handed back.
		assertEquals("[0 KErrNone, 1 KErrNone, 4 KErrAlreadyExists, 2 KErrAlreadyExists]", mStates.toString());
		final Purchase purchase = mPurchase;
		assertEquals("gems_500", purchase.getSku());

		consume(() -> executor.consumePendingPurchase(purchase));
		// A pending consume reports state 3 with KErrAlreadyExists; a repeat gives KErrCompletion,
		// as a plain consume does.
		assertEquals("[3 KErrAlreadyExists]", mStates.toString());
		consume(() -> executor.consumePendingPurchase(purchase));
		assertEquals("[3 KErrCompletion]", mStates.toString());
	}

	@Test
	public void theSignatureCheckRefusesMissingDataAndWrongKeys() {
		// Missing purchase data is refused.
		assertFalse(GoogleWalletSignatureVerification.verify(NO_KEY, null, "c2ln"));
		// base64 of "not a key": a wrong key is refused before any signature is checked
		assertFalse(GoogleWalletSignatureVerification.verify("bm90IGEga2V5", "{}", "c2ln"));
	}
}
