/*
 * Walks through the cash-out form in CashOutDialogFragment against the server. A malformed number
 * is refused on the device, and a country code with no operators shows none. The default code then
 * loads two operators, the second is chosen, and the request is sent with its dialing code, phone,
 * SKU and server id. Recreating the activity checks that the form keeps its loaded operators.
 * Dialogs are found by tag and views by id name through SdkTestHelper.
 */
package id.co.raltatec.android.sdk;

import static id.co.raltatec.android.sdk.SdkTestHelper.click;
import static id.co.raltatec.android.sdk.SdkTestHelper.dialog;
import static id.co.raltatec.android.sdk.SdkTestHelper.signUp;
import static id.co.raltatec.android.sdk.SdkTestHelper.text;
import static id.co.raltatec.android.sdk.SdkTestHelper.view;
import static id.co.raltatec.android.sdk.SdkTestHelper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.brimetix.game.MainActivity;

import id.co.raltatec.android.common.TError;
import id.co.raltatec.android.sdk.common.SdkUtils;
import id.co.raltatec.android.sdk.core.manager.CashOutManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class CashOutTest {

	private final StandInServer mServer = new StandInServer();

	@After
	public void tearDown() {
		mServer.stop();
	}

	@Test
	public void cashOutFetchesTheOperatorsOfTheNumberThenSendsTheChosenNominal() throws Exception {
		mServer.start(StandInServer.KDefaultPort);
		// The controller is kept so that the activity can be recreated at the end.
		ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity game = screen.get();
		signUp(game, "budi");
		game.SetServerInfo_RaltatecAndroidSdk(101, "7", "Arjuna", 10, 0);
		List<TError> results = new ArrayList<>();
		RaltatecAndroidSdk.getInstance(game).openCashOut(game, new CashOutManager.CashOutListener() {
			// Only the finished result is recorded; operator submits are ignored.
			public void onCashOutOperatorSubmit(String aRefId, String aCode, String aDialingCode, String aPhone, long aServerId, String aToken) {
			}

			public void onCashOutFinished(TError aError, String aMessage) {
				results.add(aError);
			}
		});
		DialogFragment cashOut = dialog(game, "CashOutDialogFragment");

		((EditText) view(cashOut, "edtEnterPhoneNumber")).setText("0812-345");
		// "0812-345" is refused with msgPhoneNumberRequired in a status dialog.
		click(cashOut, "btnCashOutSubmit");
		DialogFragment refused = dialog(game, "StatusDialogFragment");
		assertEquals(game.getString(SdkUtils.msgPhoneNumberRequired), text(refused, "txtLabel"));
		// The refusal is dismissed before the form is used again.
		click(refused, "btnOk");

		((EditText) view(cashOut, "edtEnterPhoneNumber")).setText("81234567");
		// No operator serves +86: the server lists none, and none are shown.
		Spinner codes = (Spinner) view(cashOut, "spinnerCountryCode");
		codes.setSelection(1);
		// Idling lets the selection handler run before the submit.
		shadowOf(Looper.getMainLooper()).idle();
		click(cashOut, "btnCashOutSubmit");
		// The server's answer for this code comes as a status dialog, dismissed here.
		click(dialog(game, "StatusDialogFragment"), "btnOk");
		assertEquals(View.GONE, view(cashOut, "llOperators").getVisibility());

		// Index 0 is the code sent later as +62.
		codes.setSelection(0);
		shadowOf(Looper.getMainLooper()).idle();
		click(cashOut, "btnCashOutSubmit");
		Spinner operators = (Spinner) view(cashOut, "spinnerOperatorChoice");
		// Operators load from the server asynchronously; two entries mean the list has arrived.
		waitFor(() -> operators.getCount() == 2);
		operators.setSelection(1);
		// With an operator chosen, the same button sends the cash-out.
		click(cashOut, "btnCashOutSubmit");

		waitFor(() -> !results.isEmpty());
		assertEquals(TError.KErrNone, results.get(0));
		Map<String, String> sent = mServer.getCashOuts().get(0);
		// credit_10k_b is the SKU of the chosen operator entry; 101 comes from SetServerInfo.
		assertEquals("+62 81234567 credit_10k_b 101", sent.get("dialing_code") + " " + sent.get("phone") + " " + sent.get("sku") + " " + sent.get("server_id"));
		assertEquals(game.getString(SdkUtils.msgTopupThankyou), text(dialog(game, "StatusDialogFragment"), "txtLabel"));

		// The screen turns: the form comes back with the operators it had loaded.
		cashOut = dialog(screen.recreate().get(), "CashOutDialogFragment");
		assertEquals(View.VISIBLE, view(cashOut, "llOperators").getVisibility());
		assertEquals(2, ((Spinner) view(cashOut, "spinnerOperatorChoice")).getCount());
	}
}
