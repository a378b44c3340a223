/*
 * Covers saving and sharing a screenshot, storage and other permission requests, the session check
 * on a stored token, the last server info, and reading a login-result intent back into an SMember.
 * Each test uses a plain Activity, and the shadow activity shows what the SDK started or asked
 * for. A denial is fed back through onRequestPermissionsResult with KDenied; this returns false
 * and, by way of a dialog, opens the app's details settings under the same request code.
 */
package id.co.raltatec.android.sdk;

import static id.co.raltatec.android.sdk.SdkTestHelper.click;
import static id.co.raltatec.android.sdk.SdkTestHelper.dialog;
import static id.co.raltatec.android.sdk.SdkTestHelper.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;

import id.co.raltatec.android.sdk.common.MgSdkIntentFactory;
import id.co.raltatec.android.sdk.common.SdkUtils;
import id.co.raltatec.android.sdk.core.manager.SharedPreferencesManager;
import id.co.raltatec.android.sdk.core.model.SMember;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

@RunWith(RobolectricTestRunner.class)
public class ScreenshotPermissionsAndSessionTest {

	/**
	 * One result per requested permission; every test asks for a single one.
	 */
	private static final int[] KDenied = {PackageManager.PERMISSION_DENIED};

	private Activity mGame;
	private RaltatecAndroidSdk mSdk;

	@Before
	public void setUp() {
		mGame = Robolectric.buildActivity(Activity.class).setup().get();
		mSdk = RaltatecAndroidSdk.getInstance(mGame);
	}

	private void assertAppSettingsOpened(int aRequestCode) {
		IntentForResult settings = shadowOf(mGame).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
		assertEquals(aRequestCode, settings.requestCode);
	}

	@Test
	public void screenshotIsSavedAsJpegAndShared() throws Exception {
		mSdk.takeScreenshot(mGame);
		// Without storage permissions, nothing is started.
		assertNull(shadowOf(mGame).getNextStartedActivity());

		// Granted on the application, so the next call can write the file.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		mSdk.takeScreenshot(mGame);
		// The started intent carries the share intent under EXTRA_INTENT, as a chooser does.
		Intent share = shadowOf(mGame).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND + " image/jpeg", share.getAction() + " " + share.getType());
		// Another app gets the file through the app's provider, allowed to read it.
		Uri shared = share.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("content", shared.getScheme());
		assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
		// The URI's last segment names the file at the top of external storage.
		File shot = new File(Environment.getExternalStorageDirectory(), shared.getLastPathSegment());
		try (FileInputStream in = new FileInputStream(shot)) {
			// The first two bytes, read in order, form 0xFFD8, the JPEG start-of-image marker.
			assertEquals(0xFFD8, in.read() << 8 | in.read());
		}

		mSdk.openScreenshot(mGame, shot);
		Intent view = shadowOf(mGame).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW + " " + shared + " image/*", view.getAction() + " " + view.getData() + " " + view.getType());
		assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
	}

	@Test
	public void storagePermissionIsExplainedThenAskedAndADenialLeadsToTheAppSettings() throws Exception {
		// Without a list, nothing is asked.
		mSdk.checkPermissions(mGame);
		// No permission was requested at all.
		assertNull(shadowOf(mGame).getLastRequestedPermission());

		// True: storage is not granted, so the explanation dialog shows first and the request
		// waits for its OK.
		assertTrue(mSdk.askingForStoragePermissions(mGame));
		DialogFragment explained = dialog(mGame, "StatusDialogFragment");
		assertEquals(mGame.getString(SdkUtils.msgAskingStoragePermissions), text(explained, "txtLabel"));
		click(explained, "btnOk");
		PermissionsRequest asked = shadowOf(mGame).getLastRequestedPermission();
		// Only write access is asked for, under request code 14.
		assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, asked.requestedPermissions);
		assertEquals(14, asked.requestCode);

		// The denial returns false and shows the given message in a ConfirmDialogFragment.
		assertFalse(mSdk.onRequestPermissionsResult(14, asked.requestedPermissions, KDenied, mGame, true, "Storage keeps your screenshots."));
		DialogFragment confirm = dialog(mGame, "ConfirmDialogFragment");
		assertEquals("Storage keeps your screenshots.", text(confirm, "txtLabel"));
		click(confirm, "btnOk");
		// Confirming opens the app's settings under the same code, 14.
		assertAppSettingsOpened(14);
	}

	@Test
	public void askPermissionAsksAtOnceThenAfterADenialLeadsToTheAppSettings() throws Exception {
		String[] location = {Manifest.permission.ACCESS_FINE_LOCATION};
		mSdk.askPermission(mGame, location, "Location finds players near you.");
		// Asked at once with no dialog first, under request code 28.
		assertEquals(28, shadowOf(mGame).getLastRequestedPermission().requestCode);

		// Denied, and Android gives no rationale to show: asked again, the way left is the settings.
		assertFalse(mSdk.onRequestPermissionsResult(28, location, KDenied, mGame, true, "Location finds players near you."));
		// After this denial, the message shows in a StatusDialogFragment, not the confirm dialog
		// used for storage.
		DialogFragment settings = dialog(mGame, "StatusDialogFragment");
		assertEquals("Location finds players near you.", text(settings, "txtLabel"));
		click(settings, "btnOk");
		assertAppSettingsOpened(28);
	}

	@Test
	public void sessionIsValidWithAStoredTokenAndTheServerSetIsTheLast() {
		List<Boolean> valid = new ArrayList<>();
		// The answer comes before the call returns: false with no token, true once a token is
		// saved.
		mSdk.isAuthenticationValid(valid::add);
		SharedPreferencesManager.getInstance(mGame).saveMgToken("TK1");
		mSdk.isAuthenticationValid(valid::add);
		assertEquals(Arrays.asList(false, true), valid);

		mSdk.setServerInfo(101, "7", "Arjuna", 10, 0);
		// The last server info is the one just set.
		assertEquals(101, mSdk.getLastServerInfo().getServerId());
	}

	@Test
	public void aLoginResultBuiltFromItsValuesReadsBackAsTheMember() {
		// The arguments read back in order as id, username, full name, token, VIP flag, email,
		// temporary-guest flag and login source.
		SMember member = RaltatecAndroidSdk.IntentToMember(MgSdkIntentFactory.GetLoginResultIntent(7, "ana", "Ana Putri", "TK7", true, "ana@example.com", true, "playnow"));
		assertEquals("7 ana Ana Putri TK7 true ana@example.com true playnow", member.getId() + " " + member.getUsername() + " " + member.getFullname() + " " + member.getToken()
				+ " " + member.getIsVip() + " " + member.getEmail() + " " + member.isTemporaryGuest() + " " + member.getLoginSource());
	}
}
