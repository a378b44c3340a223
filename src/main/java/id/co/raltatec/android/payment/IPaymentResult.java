/*
 * A single callback that gives the transaction's TError result and a message.
 */
package id.co.raltatec.android.payment;

import id.co.raltatec.android.common.TError;

/**
 * Receives the end of a carrier-billing transaction started through {@link JPaymentExecutor}.
 */
public interface IPaymentResult {
	void onTransactionComplete(TError aError, String aMessage);
}
