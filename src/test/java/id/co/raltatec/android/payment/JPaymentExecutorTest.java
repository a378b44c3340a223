/*
 * Sends payments through JPaymentExecutor and JMimopayConnector and checks the error and message
 * each passes to IPaymentResult. mResult records each result as "error message". results() idles
 * the main looper so results posted there are counted, then returns a copy and clears the list, so
 * each assertion sees only its own batch. Mimopay.setPaid and CodaSDK.setPaid mark an order as
 * paid before it is sent.
 */
package id.co.raltatec.android.payment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.mimopay.Mimopay;
import com.zensara.sdk.CodaSDK;

import id.co.raltatec.android.payment.mimopay.JMimopayConnector;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class JPaymentExecutorTest {

	private final Context mContext = RuntimeEnvironment.getApplication();
	private final List<String> mResults = new ArrayList<>();
	private final IPaymentResult mResult = (aError, aMessage) -> mResults.add(aError + " " + aMessage);

	private List<String> results() {
		// Idling first runs the result callbacks queued on the main looper.
		shadowOf(Looper.getMainLooper()).idle();
		List<String> results = new ArrayList<>(mResults);
		mResults.clear();
		return results;
	}

	@Test
	public void mimopayAirtimeAndVouchersReachThePaymentResult() {
		JPaymentExecutor executor = JPaymentExecutor.getInstance(false);
		executor.payUsingTelkomselCredit(mContext, mResult, "order-1", "gems", "0812000001");
		executor.payUsingSmartfrenVoucher(mContext, mResult, "order-2", "gems", "0812000001", "1234-5678");
		// Unpaid, the credit payment ends as KErrAbort with UserCancelled, and the voucher as
		// KErrBadName with ErrorInvalidVoucherCode.
		assertEquals("[KErrAbort UserCancelled, KErrBadName ErrorInvalidVoucherCode]", results().toString());

		// Once the order is paid, every payment kind below succeeds with a message that starts
		// with the order id and ends with the product.
		Mimopay.setPaid("order-3");
		executor.payUsingXlCredit(mContext, mResult, "order-3", "gems", "0817000001");
		executor.payUsingXlCreditSilentMode(mContext, mResult, "order-3", "gems", "0817000001", "99876", "GEMS");
		executor.payUsingSevelinVoucher(mContext, mResult, "order-3", "gems", "0817000001", "1234-5678");
		executor.payUsingXlVoucher(mContext, mResult, "order-3", "gems", "0817000001", "1234-5678");
		assertEquals(Arrays.asList("KErrNone order-3;ID-0002-gems;", "KErrNone order-3;ID-0002-gems;",
				"KErrNone order-3;ID-0002-gems;", "KErrNone order-3;ID-0002-gems;"), results());
	}

	@Test
	public void codaResultsReachThePaymentResult() {
		JPaymentExecutor executor = JPaymentExecutor.getInstance(true);
		executor.payUsingIndosatCredit(mContext, mResult, "order-4", "gems", "100 gems", 10000);
		CodaSDK.setPaid("order-5");
		executor.payUsingEsiaCredit(mContext, mResult, "order-5", "gems", "100 gems", 10000);

		// An unpaid order gives KErrGeneral with the "Not paid" message; the paid one gives
		// KErrNone with Success.
		assertEquals("[KErrGeneral ffffffff - Not paid, KErrNone Success]", results().toString());
	}

	@Test
	public void mimopayStatusesMapToErrors() {
		// The connector is called directly, so onReturn's mapping is checked without any payment
		// flow.
		JMimopayConnector connector = JMimopayConnector.getInstance(mContext, false, mResult);
		// FATALERROR maps to KErrHostUnreach and passes its first param on as the message.
		connector.onReturn("FATALERROR", new ArrayList<>(Arrays.asList("ErrorInternetConnectionProblem")));
		// Lowercase "error" is handled as ERROR is; with no params it reports KErrUnknown and says
		// the list is empty.
		connector.onReturn("error", new ArrayList<>());
		connector.onReturn("ERROR", null);
		// Here the second param marks an error and the third names it, so SUCCESS still gives
		// KErrBadName with ErrorInvalidPhoneNumber.
		connector.onReturn("SUCCESS", new ArrayList<>(Arrays.asList("order-6", "ERROR", "ErrorInvalidPhoneNumber")));
		// A status outside those handled gives KErrUnknown.
		connector.onReturn("PENDING", null);

		assertEquals(Arrays.asList("KErrHostUnreach ErrorInternetConnectionProblem",
				"KErrUnknown Cannot get error - params size is 0", "KErrUnknown Cannot get error - params is null",
				"KErrBadName ErrorInvalidPhoneNumber", "KErrUnknown Error unidentified in the document"), mResults);
	}
}
