/*
 * Drives the SDK's screens in Robolectric by polling: waitFor checks a condition and idles the
 * main looper between checks, so results the SDK posts from its worker threads reach listeners and
 * dialogs. Dialogs are found by fragment tag, and their views by the string ids that
 * ViewUtil.getId resolves. The activity helpers take the intents Robolectric recorded on a host
 * and build the next screen from them, so a test walks a flow screen by screen. The lookups assert
 * as they go, so a view or dialog that never appears fails at the helper, with its id or a
 * timeout.
 */
package id.co.raltatec.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.brimetix.game.MainActivity;
import com.facebook.AccessToken;
import com.facebook.FacebookActivity;
import com.unity3d.player.UnityPlayer;

import id.co.raltatec.android.common.NFileUtils;
import id.co.raltatec.android.sdk.common.ViewUtil;
import id.co.raltatec.android.sdk.core.manager.AccountManager;
import id.co.raltatec.android.sdk.core.manager.AccountManagerListener;
import id.co.raltatec.android.sdk.core.manager.SharedPreferencesManager;
import id.co.raltatec.android.sdk.ui.activity.RaltatecWelcomeActivity;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

/**
 * Drives the SDK's screens in tests: runs the main looper while the SDK's threads work, and finds
 * the dialogs it shows and their views by the names the SDK uses.
 */
public final class SdkTestHelper {

	/**
	 * Every member is static, so the class is never instantiated.
	 */
	private SdkTestHelper() {
	}

	/** Runs the main looper until the condition holds (at most ten seconds). */
	public static void waitFor(BooleanSupplier aDone) throws InterruptedException {
		// The condition is checked before each sleep, so one that already holds returns at once
		// without idling. The bound comes from 1000 rounds of 10 ms sleeps, not counting the time
		// idle() itself takes.
		for (int i = 0; i < 1000 && !aDone.getAsBoolean(); i++) {
			Thread.sleep(10);
			// Idling runs everything posted to the main looper so far, which is how the SDK's
			// callbacks get delivered during the wait.
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Checks again after the loop, so a timeout fails the test here rather than letting the
		// caller go on while the condition is still false.
		assertTrue(aDone.getAsBoolean());
	}

	/**
	 * Registers a new player on the API server through the SDK's AccountManager (a play-now guest
	 * when aName is null) and waits until the SDK has stored its token. The SDK must have started
	 * (RaltatecAndroidSdk.getInstance), as the game starts it.
	 */
	public static void signUp(Activity aActivity, String aName) throws InterruptedException {
		// The proxy's handler answers every AccountManagerListener call with null, so the
		// callbacks are ignored. Completion is seen through the stored token instead.
		AccountManager manager = AccountManager.getInstance(aActivity, (AccountManagerListener) Proxy.newProxyInstance(
				AccountManagerListener.class.getClassLoader(), new Class<?>[] {AccountManagerListener.class}, (aProxy, aMethod, aArgs) -> null));
		if (aName == null) {
			manager.doPlayNowLogin(true);
		} else {
			manager.doPlatformRegistration(aName, "secret1", aName + "@mail.test");
		}
		// The stored token stays empty until the reply to the registration or guest login has been
		// handled, so a non-empty token marks the end of the sign-up.
		waitFor(() -> !SharedPreferencesManager.getInstance(aActivity).loadMgToken().isEmpty());
	}

	/**
	 * The SDK's own analytics log (the Mainspring channel's file, PRODUCT_ID 12) as the tracker's
	 * thread has written it so far: "" before its first write.
	 */
	public static String analyticsLog(Context aContext) {
		// IsExist is checked first, so a log that has not been written yet gives "" instead of a
		// load. The bytes are decoded in the platform's default charset.
		return NFileUtils.IsExist(aContext, "mg_analytics_12") ? new String(NFileUtils.LoadByteArrayFromInternal(aContext, "mg_analytics_12")) : "";
	}

	/** The dialog shown under the tag, once it is on screen. */
	public static DialogFragment dialog(final Activity aActivity, final String aTag) throws InterruptedException {
		// A fragment can be found by its tag before its dialog exists or is showing, so the wait
		// needs all three checks.
		waitFor(() -> {
			DialogFragment d = (DialogFragment) aActivity.getFragmentManager().findFragmentByTag(aTag);
			return d != null && d.getDialog() != null && d.getDialog().isShowing();
		});
		// The lambda cannot hand back what it found, so the fragment is looked up again after the
		// wait.
		return (DialogFragment) aActivity.getFragmentManager().findFragmentByTag(aTag);
	}

	/**
	 * Searches the dialog's window for the view. The assert names the id when no view has it,
	 * instead of failing later with a NullPointerException.
	 */
	public static View view(DialogFragment aDialog, String aId) {
		View view = aDialog.getDialog().findViewById(ViewUtil.getId(aId));
		assertNotNull(aId, view);
		return view;
	}

	/**
	 * Casts to TextView, so the id must name a TextView or a subclass of it, such as a Button or
	 * an EditText.
	 */
	public static String text(DialogFragment aDialog, String aId) {
		return ((TextView) view(aDialog, aId)).getText().toString();
	}

	public static void click(DialogFragment aDialog, String aId) {
		// performClick returns false when the view has no click listener, so a button that is not
		// wired fails here. The idle that follows delivers whatever the click posted.
		assertTrue(aId, view(aDialog, aId).performClick());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps a tile of the top-up's channel picker, once the channels' icons are in. */
	public static void chooseChannel(Activity aTopup, int aTile) throws InterruptedException {
		// Waits for the picker dialog, then takes its llSupportedChannel container, which holds
		// one tile per child. aTile is a zero-based child index; past the last tile, getChildAt
		// returns null.
		ViewGroup tiles = (ViewGroup) view(dialog(aTopup, "PaymentChannelsDialogFragment"), "llSupportedChannel");
		assertTrue(tiles.getChildAt(aTile).findViewById(ViewUtil.getId("btnPaymentChannel")).performClick());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Sets the text directly, with no focus change, key events or IME action.
	 */
	public static void type(DialogFragment aDialog, String aId, String aText) {
		((EditText) view(aDialog, aId)).setText(aText);
	}

	/** The text of the status dialog shown, once it is closed with its OK button. */
	public static String status(final Activity aActivity) throws InterruptedException {
		DialogFragment status = dialog(aActivity, "StatusDialogFragment");
		String text = text(status, "txtLabel");
		click(status, "btnOk");
		// Clicking OK does not remove the fragment at once. Waiting until the tag is gone keeps
		// the next status() call from finding this closed dialog again.
		waitFor(() -> aActivity.getFragmentManager().findFragmentByTag("StatusDialogFragment") == null);
		return text;
	}

	/** The next activity the host starts, built from the started intent and set up. */
	public static <T extends Activity> T startedBy(final Activity aHost, Class<T> aClass) throws InterruptedException {
		// peek leaves the recorded intent in place. getNextStartedActivity then consumes it, so a
		// later call sees the following start.
		waitFor(() -> shadowOf(aHost).peekNextStartedActivity() != null);
		return Robolectric.buildActivity(aClass, shadowOf(aHost).getNextStartedActivity()).setup().get();
	}

	/** Once the started activity has finished, hands its result to the host as the system does. */
	public static void returnResult(final Activity aStarted, Activity aHost) throws InterruptedException {
		// isFinishing turns true once the started activity has called finish().
		waitFor(aStarted::isFinishing);
		// The started activity's own intent identifies which of the host's recorded requests this
		// answers. The result code and data are the ones it set before finishing.
		shadowOf(aHost).receiveResult(aStarted.getIntent(), shadowOf(aStarted).getResultCode(), shadowOf(aStarted).getResultIntent());
	}

	/** Starts the game and waits until the SDK's handshake with its server is over. */
	public static MainActivity startGame() throws InterruptedException {
		MainActivity game = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The dialog's removal is taken as the end of the handshake. The check also passes if the
		// dialog has not been added yet.
		waitFor(() -> game.getFragmentManager().findFragmentByTag("StaticLoadingDialogFragment") == null);
		return game;
	}

	/** The screen the host started for a result, set up. */
	public static <T extends Activity> T startedForResult(Activity aHost, Class<T> aClass) {
		// Unlike startedBy, this does not wait. The host must already have started the screen for
		// a result, or getNextStartedActivityForResult returns null and .intent throws.
		return Robolectric.buildActivity(aClass, shadowOf(aHost).getNextStartedActivityForResult().intent).setup().get();
	}

	/** The last message the game received through the method, or null. */
	public static String received(String aMethod) {
		String message = null;
		// Scans every recorded message and overwrites on each match, so the last match wins: index
		// 1 is compared with aMethod and index 2 is returned. For example, entries {x, "M", "a"}
		// and {x, "M", "b"} give "b".
		for (String[] each : UnityPlayer.MESSAGES) {
			message = each[1].equals(aMethod) ? each[2] : message;
		}
		return message;
	}

	/** The game logs in as a new guest: the welcome screen's play now (storage allowed). */
	public static void playAsGuest(MainActivity aGame) throws InterruptedException {
		aGame.Login_RaltatecAndroidSdk(11);
		// The login call starts the welcome screen for a result, so that screen has to be built
		// from the host's record before its dialog can be clicked.
		RaltatecWelcomeActivity welcome = startedForResult(aGame, RaltatecWelcomeActivity.class);
		click(dialog(welcome, "WelcomeDialogFragment"), "btnPlayNow");
		// Play now finishes the welcome screen, and its result is then handed back to the game.
		returnResult(welcome, aGame);
	}

	/**
	 * Hands the screen what the Facebook login activity it started returns once Facebook's server
	 * has granted aToken: the login client's result, which Facebook's classes build only in their
	 * own package.
	 */
	public static void loginToFacebook(Activity aScreen, String aToken) throws ReflectiveOperationException {
		// Consumes the screen's pending start-for-result, which must be Facebook's login activity.
		Intent started = shadowOf(aScreen).getNextStartedActivityForResult().intent;
		assertEquals(FacebookActivity.class.getName(), started.getComponent().getClassName());
		// Reads back the login request that the screen sent, stored under the key used by
		// Facebook's login fragment.
		Parcelable request = started.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
		// createTokenResult is looked up by reflection on the request's runtime class and
		// AccessToken, then made accessible before it is invoked.
		Method result = Class.forName("com.facebook.login.LoginClient$Result").getDeclaredMethod("createTokenResult", request.getClass(), AccessToken.class);
		result.setAccessible(true);
		// Grants the email and public_profile permissions with fixed ids; the remaining arguments
		// are left null.
		AccessToken token = new AccessToken(aToken, "1234567890", "4711", Arrays.asList("email", "public_profile"), null, null, null, null, null);
		// The built result goes back to the screen as RESULT_OK, under Facebook's result key, on
		// the same intent the screen started.
		shadowOf(aScreen).receiveResult(started, Activity.RESULT_OK, new Intent().putExtra("com.facebook.LoginFragment:Result", (Parcelable) result.invoke(null, request, token)));
	}
}
