/* Stand-in for the Coda payment SDK's result handler interface (not served by any registry). The
 * SDK builds the handler class by reflection (com.zensara.sdk.support.ResultDispatcher). */
package com.zensara.sdk.interfaces;

import com.zensara.sdk.model.PayResult;

public interface PaymentResultHandler {
	void handleResult(PayResult aResult);

	void handleClose(PayResult aResult);
}
