/*
 * Runs each social login helper against a plain Robolectric activity and records what its callback
 * reports as "error token" strings. Facebook and Account Kit logins are checked by the activity
 * they start for a result, then by feeding a result back through onActivityResult. Google sign-in
 * picks its account through Plus.signIn. LINE uses LineLogin's signIn and authorize to build the
 * reply intent. waitFor polls with the main looper for callbacks that arrive from other threads.
 */
package id.co.raltatec.android.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcelable;
import android.util.Log;

import com.facebook.accountkit.AccessToken;
import com.facebook.accountkit.AccountKitError;
import com.facebook.accountkit.AccountKitLoginResult;
import com.facebook.accountkit.ui.AccountKitActivity;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.Plus;

import id.co.raltatec.android.common.NLog;
import id.co.raltatec.android.common.TError;
import id.co.raltatec.android.social.facebook.NFbUtils;
import id.co.raltatec.android.social.gplus.NGpUtils;
import id.co.raltatec.android.social.line.NLineFreeUtils;
import id.co.raltatec.android.social.line.NLineUtils;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import jp.line.sdk.LineLogin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SocialLoginTest {

	/**
	 * Built when the test instance is created, so each test gets its own set-up activity and
	 * result list.
	 */
	private final Activity mActivity = Robolectric.buildActivity(Activity.class).setup().get();
	private final List<String> mResults = new ArrayList<>();

	/**
	 * Polls up to 500 times at 10 ms, about five seconds, idling the main looper each round so
	 * posted callbacks run. It then asserts the condition, so a timeout fails the test.
	 */
	private static void waitFor(BooleanSupplier aDone) throws InterruptedException {
		for (int i = 0; i < 500 && !aDone.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(aDone.getAsBoolean());
	}

	@Test
	public void facebookLoginStartsAndReportsCancel() {
		NFbUtils.Login(mActivity, (aError, aToken) -> mResults.add(aError + " " + aToken));
		ShadowActivity.IntentForResult started = shadowOf(mActivity).getNextStartedActivityForResult();
		assertEquals("com.facebook.FacebookActivity", started.intent.getComponent().getClassName());

		// A cancelled result with no data must reach the callback as KErrCancel with a null token.
		NFbUtils.onActivityResult(started.requestCode, Activity.RESULT_CANCELED, null);
		assertEquals(Arrays.asList("KErrCancel null"), mResults);
	}

	@Test
	public void googleLoginSignsInAsTheGivenAccount() throws InterruptedException {
		// Logging is switched on so the NGpUtils error entry can be found below.
		NLog.turnLogOn();
		Plus.signIn("player@example.com", "Player One");
		GoogleApiClient client = NGpUtils.login(mActivity, (aError, aToken) -> mResults.add(aError + " " + aToken));
		// The client connects first, and the token fetch fails only after that.
		waitFor(NGpUtils::isLoggedIn);
		// The real GoogleAuthUtil cannot reach Play services here: no token comes, the client is
		// dropped, the observer told and the cause logged.
		waitFor(() -> !mResults.isEmpty());
		assertFalse(client.isConnected());
		assertEquals(Arrays.asList("KErrGeneral null"), mResults);
		// The failure is logged at ERROR level, with its throwable, under the NGpUtils tag.
		assertTrue(ShadowLog.getLogsForTag("NGpUtils").stream().anyMatch(aItem -> aItem.type == Log.ERROR && aItem.throwable != null));
	}

	@Test
	public void lineLoginGivesATokenThatStaysValidWhileSignedIn() {
		LineLogin.signIn("line-user");
		// 30 is the request code passed in, and the started activity must use it.
		NLineFreeUtils.Login(mActivity, "1234567890", 30, (aError, aMsg, aToken) -> mResults.add(aError + " " + aToken));
		ShadowActivity.IntentForResult started = shadowOf(mActivity).getNextStartedActivityForResult();
		assertEquals(30, started.requestCode);

		// authorize turns the started request into a reply. The callback must get KErrNone and the
		// current LINE token.
		NLineFreeUtils.onActivityResult(30, Activity.RESULT_OK, LineLogin.authorize(started.intent));
		assertEquals("KErrNone " + LineLogin.getCurrentToken(), mResults.get(0));
		NLineUtils.isAuthValid((aError, aMsg, aToken) -> mResults.add("valid " + aError));
		// Signing out with null makes the next validity check report KErrAccessDenied. subList(1,
		// 3) skips the login result.
		LineLogin.signIn(null);
		NLineUtils.isAuthValid((aError, aMsg, aToken) -> mResults.add("valid " + aError));
		assertEquals(Arrays.asList("valid KErrNone", "valid KErrAccessDenied"), mResults.subList(1, 3));
	}

	@Test
	public void lineLoginIgnoresOtherResultsAndReportsCancelAndRefusal() {
		LineLogin.signIn(null);
		List<String> errors = new ArrayList<>();
		NLineFreeUtils.Login(mActivity, "1234567890", 30, (aError, aMsg, aToken) -> errors.add(aError + " " + aMsg + " " + aToken));
		Intent request = shadowOf(mActivity).getNextStartedActivityForResult().intent;
		// A result under another request code (29) is ignored. The one under 30 then reports
		// KErrGeneral with a message, because no account is signed in.
		NLineFreeUtils.onActivityResult(29, Activity.RESULT_OK, LineLogin.authorize(request));
		assertTrue(errors.isEmpty());
		NLineFreeUtils.onActivityResult(30, Activity.RESULT_OK, LineLogin.authorize(request));

		// A new login opens a pending request for the cancel to answer.
		NLineFreeUtils.Login(mActivity, "1234567890", 30, (aError, aMsg, aToken) -> errors.add(aError + " " + aMsg + " " + aToken));
		NLineFreeUtils.onActivityResult(30, Activity.RESULT_CANCELED, null);
		// Reported once only.
		NLineFreeUtils.onActivityResult(30, Activity.RESULT_CANCELED, null);
		assertEquals(Arrays.asList("KErrGeneral No LINE account is signed in null", "KErrCancel null null"), errors);
	}

	@Test
	public void accountKitLoginHandsOnTheCodeItsActivityReturns() throws ReflectiveOperationException {
		// INTERNET is granted and the looper idled before the started intent is read.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
		NFbUtils.LoginAccountKit(mActivity, NFbUtils.AccountKitPhoneRequestCode, (aError, aCode) -> mResults.add(aError + " " + aCode), null);
		shadowOf(Looper.getMainLooper()).idle();
		ShadowActivity.IntentForResult started = shadowOf(mActivity).getNextStartedActivityForResult();
		assertEquals(AccountKitActivity.class.getName(), started.intent.getComponent().getClassName());

		// What Account Kit's activity returns once Facebook's server has confirmed the number.
		Constructor<?> result = Class.forName("com.facebook.accountkit.ui.AccountKitLoginResultImpl").getConstructor(AccessToken.class, String.class, String.class, long.class, AccountKitError.class, boolean.class);
		result.setAccessible(true);
		NFbUtils.onActivityResult(started.requestCode, Activity.RESULT_OK, new Intent().putExtra(AccountKitLoginResult.RESULT_KEY, (Parcelable) result.newInstance(null, "code42", "state", 0L, null, false)));
		assertEquals(Arrays.asList("KErrNone code42"), mResults);
	}
}
