/*
 * One callback serves every step of the purchase flow: the byte state names the step, the TError
 * gives its outcome, and the Purchase is the one involved.
 */
package id.co.raltatec.android.payment.google;

import com.android.vending.billing.Purchase;

import id.co.raltatec.android.common.TError;

/**
 * Receives each state of a {@link GoogleWalletPaymentExecutor} purchase: 0 setup, 1 query
 * inventory, 2 purchase complete, 3 consume, 4 ready to launch the purchase. For states 0, 1 and 4
 * returning true lets the executor go on.
 */
public interface IGoogleWalletPaymentListener {
	boolean onPaymentState(GoogleWalletPaymentExecutor aExecutor, byte aState, TError aError, Purchase aPurchase);
}
