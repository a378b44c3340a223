/*
 * Receives the steps of a top-up: the supported payment channels, the billing rates and the
 * executed denomination, plus one shared failure callback with a TError and a message.
 */
package id.co.raltatec.android.sdk.core.manager;

import id.co.raltatec.android.common.TError;
import id.co.raltatec.android.sdk.core.model.SSupportedChannel;
import id.co.raltatec.android.sdk.core.model.STopUpDenomination;

import java.util.List;

public interface TopupManagerListener {
	void onFailed(TError aError, String aMessage);

	void onGetSupportedPaymentChannelSuccess(List<SSupportedChannel> aChannels);

	void onGetBillingRatesSuccess(List<STopUpDenomination> aRates);

	void onExecuteTopupSuccess(STopUpDenomination aItem);
}
