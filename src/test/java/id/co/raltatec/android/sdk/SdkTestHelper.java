package id.co.raltatec.android.sdk;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import id.co.raltatec.android.sdk.common.ViewUtil;
import id.co.raltatec.android.sdk.core.manager.SharedPreferencesManager;
import id.co.raltatec.android.sdk.core.net.MgSdkOkHttp3RequestFactory;
import id.co.raltatec.android.sdk.core.net.MgSdkResponseParser;
import id.co.raltatec.android.sdk.core.net.response.MgRegistrationResponse;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

/**
 * Drives the SDK's screens in tests: runs the main looper while the SDK's threads work, and finds
 * the dialogs it shows and their views by the names the SDK uses.
 */
public final class SdkTestHelper {

	private SdkTestHelper() {
	}

	/** Runs the main looper until the condition holds (at most ten seconds). */
	public static void waitFor(BooleanSupplier aDone) throws InterruptedException {
		for (int i = 0; i < 1000 && !aDone.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(aDone.getAsBoolean());
	}

	/** The dialog shown under the tag, once it is on screen. */
	public static DialogFragment dialog(final Activity aActivity, final String aTag) throws InterruptedException {
		waitFor(() -> {
			DialogFragment d = (DialogFragment) aActivity.getFragmentManager().findFragmentByTag(aTag);
			return d != null && d.getDialog() != null && d.getDialog().isShowing();
		});
		return (DialogFragment) aActivity.getFragmentManager().findFragmentByTag(aTag);
	}

	public static View view(DialogFragment aDialog, String aId) {
		View view = aDialog.getDialog().findViewById(ViewUtil.getId(aId));
		assertNotNull(aId, view);
		return view;
	}

	public static String text(DialogFragment aDialog, String aId) {
		return ((TextView) view(aDialog, aId)).getText().toString();
	}

	public static void click(DialogFragment aDialog, String aId) {
		assertTrue(aId, view(aDialog, aId).performClick());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Registers a member on the stand-in server and stores it as a login stores it (token and
	 * all). The SDK's singletons keep the first context they get, so do this once per test class.
	 */
	public static void logIn(Activity aActivity, String aName) throws InterruptedException {
		final SharedPreferencesManager prefs = SharedPreferencesManager.getInstance(aActivity);
		MgSdkOkHttp3RequestFactory.getInstance(aActivity).postRegistrationRequestPckg(aName, "secret1", aName + "@mail.com",
				(aCode, aBody) -> prefs.saveMember(MgSdkResponseParser.ToResponse(aBody, MgRegistrationResponse.class).getMember()));
		waitFor(() -> !prefs.loadMgToken().isEmpty());
	}

	/** Taps a tile of the top-up's channel picker, once the channels' icons are in. */
	public static void chooseChannel(Activity aTopup, int aTile) throws InterruptedException {
		ViewGroup tiles = (ViewGroup) view(dialog(aTopup, "PaymentChannelsDialogFragment"), "llSupportedChannel");
		assertTrue(tiles.getChildAt(aTile).findViewById(ViewUtil.getId("btnPaymentChannel")).performClick());
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static void type(DialogFragment aDialog, String aId, String aText) {
		((EditText) view(aDialog, aId)).setText(aText);
	}

	/** The text of the status dialog shown, once it is closed with its OK button. */
	public static String status(final Activity aActivity) throws InterruptedException {
		DialogFragment status = dialog(aActivity, "StatusDialogFragment");
		String text = text(status, "txtLabel");
		click(status, "btnOk");
		waitFor(() -> aActivity.getFragmentManager().findFragmentByTag("StatusDialogFragment") == null);
		return text;
	}

	/** The next activity the host starts, built from the started intent and set up. */
	public static <T extends Activity> T startedBy(final Activity aHost, Class<T> aClass) throws InterruptedException {
		waitFor(() -> shadowOf(aHost).peekNextStartedActivity() != null);
		return Robolectric.buildActivity(aClass, shadowOf(aHost).getNextStartedActivity()).setup().get();
	}

	/** Once the started activity has finished, hands its result to the host as the system does. */
	public static void returnResult(final Activity aStarted, Activity aHost) throws InterruptedException {
		waitFor(aStarted::isFinishing);
		shadowOf(aHost).receiveResult(aStarted.getIntent(), shadowOf(aStarted).getResultCode(), shadowOf(aStarted).getResultIntent());
	}
}
