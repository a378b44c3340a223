/*
 * Robolectric tests of GameUtils covering the clipboard copy, the storage permission request with
 * its rationale dialog, and the notch-based safe area. The permission tests go through askAgain,
 * which forces the rationale. They read the outcome with result(), which returns the message text
 * that the game's PermissionCallback received.
 */
package com.brimetix.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;
import com.yanzhenjie.permission.PermissionActivity;

import id.co.raltatec.android.sdk.common.SdkUtils;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class GameUtilsTest {

	/**
	 * Both storage permissions, in the order in which the result text lists them.
	 */
	private static final String[] KStorage = { Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE };

	/** The Unity activity, which becomes UnityPlayer.currentActivity. */
	private final Activity mGame = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();

	/** Asks for storage a second time, so AndPermission shows the project's rationale first. */
	private AlertDialog askAgain() {
		shadowOf(mGame.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
		GameUtils.RequestPermissions(KStorage, false);
		AlertDialog rationale = ShadowAlertDialog.getLatestAlertDialog();
		// The rationale must show the SDK's permissions-needed string.
		assertEquals(mGame.getString(SdkUtils.msgPermissionsNeeded), shadowOf(rationale).getMessage());
		return rationale;
	}

	/** What the game's PermissionCallback got last, once AndPermission's delayed check has run. */
	private static String result() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		String[] last = UnityPlayer.MESSAGES.get(UnityPlayer.MESSAGES.size() - 1);
		// The newest message must be addressed to PermissionCallback.OnPermissionResult; its third
		// part is the result text.
		assertEquals("PermissionCallback.OnPermissionResult", last[0] + "." + last[1]);
		return last[2];
	}

	@Test
	public void copiesTextToTheClipboard() {
		GameUtils.CopyTextToClipboard("GIFT-2024");

		ClipboardManager clipboard = (ClipboardManager) mGame.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("GIFT-2024", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
	}

	@Test
	public void continuingTheRationaleAsksThroughAndPermissionAndReportsTheGrant() {
		// Continuing past the rationale makes AndPermission start its own activity.
		askAgain().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// AndPermission asks from its own activity, which the manifest declares; the player allows both.
		Intent started = shadowOf(mGame).getNextStartedActivity();
		assertNotNull(mGame.getPackageManager().resolveActivity(started, 0));
		// The started intent is run as the real PermissionActivity, which records the permissions
		// it requested.
		PermissionActivity asking = Robolectric.buildActivity(PermissionActivity.class, started).setup().get();
		PermissionsRequest request = shadowOf(asking).getLastRequestedPermission();
		assertArrayEquals(KStorage, request.requestedPermissions);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(KStorage);
		// Both are granted: each entry is 0, which is PERMISSION_GRANTED.
		asking.onRequestPermissionsResult(request.requestCode, KStorage, new int[] { 0, 0 });

		// The result reads 1 for granted, then "==" and each permission followed by "-".
		assertEquals("1==android.permission.READ_EXTERNAL_STORAGE-android.permission.WRITE_EXTERNAL_STORAGE-", result());
	}

	@Test
	public void cancellingTheRationaleReportsTheRefusal() {
		askAgain().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

		// Refusing the rationale gives 0 with the same permission list.
		assertEquals("0==android.permission.READ_EXTERNAL_STORAGE-android.permission.WRITE_EXTERNAL_STORAGE-", result());
	}

	@Test
	public void theSafeAreaIsTheStatusBarOnlyWithANotch() {
		// No vendor's check finds a notch here, and this machine has no getprop.
		assertEquals(0, GameUtils.GetSafeAreaWidth());
		// getSystemProperty gives null when the property cannot be read.
		assertNull(GameUtils.getSystemProperty("ro.miui.notch"));

		// Turning on one vendor's screen feature flag makes the safe area equal to the status
		// bar's height in pixels.
		shadowOf(mGame.getPackageManager()).setSystemFeature("com.oppo.feature.screen.heteromorphism", true);
		Resources res = mGame.getResources();
		assertEquals(res.getDimensionPixelSize(res.getIdentifier("status_bar_height", "dimen", "android")), GameUtils.GetSafeAreaWidth());
	}
}
