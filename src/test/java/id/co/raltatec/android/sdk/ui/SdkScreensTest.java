/*
 * Opens SDK screens with no server running and checks what they show. Each test uses a set-up
 * plain Activity as the game and calls RaltatecAndroidSdk. It then builds the started activity
 * with startedBy and finds dialogs and views by fragment tag and view-id name. Storage permissions
 * are granted before the game activity is built.
 */
package id.co.raltatec.android.sdk.ui;

import static id.co.raltatec.android.sdk.SdkTestHelper.dialog;
import static id.co.raltatec.android.sdk.SdkTestHelper.startedBy;
import static id.co.raltatec.android.sdk.SdkTestHelper.text;
import static id.co.raltatec.android.sdk.SdkTestHelper.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import id.co.raltatec.android.sdk.RaltatecAndroidSdk;
import id.co.raltatec.android.sdk.common.SdkUtils;
import id.co.raltatec.android.sdk.common.ViewUtil;
import id.co.raltatec.android.sdk.core.manager.SharedPreferencesManager;
import id.co.raltatec.android.sdk.ui.activity.RaltatecTopupActivity;
import id.co.raltatec.android.sdk.ui.activity.RaltatecUserCenterActivity;
import id.co.raltatec.android.sdk.ui.activity.RaltatecWelcomeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The SDK's screens open as the SDK starts them, with the resources they look up.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkScreensTest {

	/**
	 * The game activity, rebuilt for each test in setUp.
	 */
	private Activity mGame;

	@Before
	public void setUp() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
				"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE");
		mGame = Robolectric.buildActivity(Activity.class).setup().get();
	}

	/**
	 * True only when the view found by aId is VISIBLE. INVISIBLE and GONE both count as hidden.
	 */
	private static boolean shown(DialogFragment aDialog, String aId) {
		return view(aDialog, aId).getVisibility() == View.VISIBLE;
	}

	@Test
	public void welcomeScreenShowsTheLoginsOfItsFlags() throws Exception {
		// With flags 11 the platform, Facebook and play-now buttons must show, Google and LINE
		// must be hidden, and the dialog must stay cancelable.
		RaltatecAndroidSdk.getInstance(mGame).login(11);
		DialogFragment welcome = dialog(startedBy(mGame, RaltatecWelcomeActivity.class), "WelcomeDialogFragment");

		assertTrue(shown(welcome, "btnMgLogin") && shown(welcome, "btnFbLogin") && shown(welcome, "btnPlayNow"));
		assertFalse(shown(welcome, "btnGpLogin") || shown(welcome, "btnLineLogin"));
		assertTrue(shown(welcome, "txtContactSupport"));
		assertTrue(welcome.isCancelable());
	}

	@Test
	public void fullScreenWelcomeFillsTheWindowAndBackDoesNotCloseIt() throws Exception {
		// With 31 the Google and LINE buttons also show. The dialog must not be cancelable, and
		// its window must span the full width.
		RaltatecAndroidSdk.getInstance(mGame).fullScreenLogin(31);
		DialogFragment welcome = dialog(startedBy(mGame, RaltatecWelcomeActivity.class), "WelcomeDialogFragment");

		assertTrue(shown(welcome, "btnGpLogin") && shown(welcome, "btnLineLogin"));
		assertFalse(welcome.isCancelable());
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, welcome.getDialog().getWindow().getAttributes().width);
	}

	@Test
	public void topupWithoutALoginSaysTheTokenIsInvalid() throws Exception {
		// No token has been saved, so the top-up screen stops at the invalid-token status instead
		// of listing channels.
		RaltatecAndroidSdk.getInstance(mGame).purchase(1, "gems_60", 60, "android");
		RaltatecTopupActivity topup = startedBy(mGame, RaltatecTopupActivity.class);

		assertEquals(topup.getString(SdkUtils.msgInvalidToken), text(dialog(topup, "StatusDialogFragment"), "txtLabel"));
	}

	@Test
	public void userCenterOpensForALoggedInPlayer() throws Exception {
		// Any saved token is enough for the user center to open without a server. The header is
		// the platform-account label formatted with the platform name.
		SharedPreferencesManager.getInstance(mGame).saveMgToken("token");
		RaltatecAndroidSdk.getInstance(mGame).displayUserCenter();
		RaltatecUserCenterActivity center = startedBy(mGame, RaltatecUserCenterActivity.class);

		TextView header = (TextView) center.findViewById(ViewUtil.getId("txtAccountHeader"));
		assertEquals(String.format(center.getString(SdkUtils.lblPlatformAccount), SdkUtils.getPlatformName(center)), header.getText().toString());
	}
}
