/*
 * Robolectric tests of AndroidTools run against a Unity player activity. They cover asset lookup
 * and copying into the files directory, install and browser intents, dialogs whose buttons send
 * messages to the game, and device queries for the bundle, storage and battery. Each test builds a
 * fresh activity and a fresh AndroidTools, and most call Init first. Messages the tools send to
 * the game are read back from UnityPlayer.MESSAGES.
 */
package com.brimetix.game;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/** The game's assets here are the test ones (src/test/assets), which aapt puts in the resource APK. */
@RunWith(RobolectricTestRunner.class)
public class AndroidToolsTest {

	/** The Unity activity, which becomes UnityPlayer.currentActivity. */
	private final Activity mGame = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
	private final AndroidTools mTools = new AndroidTools();
	private final File mDir = mGame.getFilesDir();

	private static String read(File aFile) throws IOException {
		return new String(Files.readAllBytes(aFile.toPath()), UTF_8);
	}

	/**
	 * Joins the parts of the newest recorded game message with "|", so {"Loader","OnYes",""} gives
	 * "Loader|OnYes|".
	 */
	private static String lastMessage() {
		return String.join("|", UnityPlayer.MESSAGES.get(UnityPlayer.MESSAGES.size() - 1));
	}

	@Test
	public void findsTheAssets() {
		// DataExist is true only for the folder and FileExistEx only for the file, while FileExist
		// tells a listed level file from an absent one.
		assertTrue(mTools.Init());
		assertTrue(mTools.DataExist("data"));
		assertFalse(mTools.DataExist("data/config.txt"));
		assertTrue(mTools.FileExistEx("data/config.txt"));
		assertFalse(mTools.FileExistEx("data/levels"));
		assertTrue(mTools.FileExist("data/levels/level1.txt"));
		assertFalse(mTools.FileExist("data/levels/level3.txt"));
		// The listing order is part of the assertion: level1 comes before level2.
		assertArrayEquals(new String[] { "level1.txt", "level2.txt" }, mTools.GetFolderFiles("data/levels"));
	}

	@Test
	public void copiesTheQueuedAssetsRoundAfterRound() throws IOException {
		mTools.Init();
		String prefix = mDir.getPath() + "/";
		for (int round = 0; round < 2; round++) {
			// Each round queues the same three files and copies them one CopyAFile call at a time.
			// Index 3, one past the last, then gives an empty name. The second round shows that
			// EndCopyDataFile lets the queue be filled again.
			assertEquals(3, mTools.BeginCopyDataFiles("data"));
			for (int i = 0; i < 3; i++) {
				assertEquals(1, mTools.CopyAFile(prefix));
			}
			assertEquals("", mTools.GetNeedCopyFileName(3));
			mTools.EndCopyDataFile();
		}
		// Contents are checked after both rounds, so copying over existing files must leave them
		// intact.
		assertEquals("lang=en\n", read(new File(mDir, "data/config.txt")));
		assertEquals("level=2\n", read(new File(mDir, "data/levels/level2.txt")));
	}

	@Test
	public void copiesOneAssetAndWholeFolders() throws IOException {
		// The two-argument overload takes an asset path and a full destination path; the missing
		// "one" folder must be created for the file to exist.
		mTools.CopyAFile("data/config.txt", mDir + "/one/config.txt");
		assertEquals("lang=en\n", read(new File(mDir, "one/config.txt")));

		// A folder of files: Robolectric lists an asset folder's subfolders' files as its own.
		mTools.CopyAssets("data/levels", mDir + "/levels/");
		assertEquals("level=2\n", read(new File(mDir, "levels/level2.txt")));
	}

	@Test
	public void installsTheApkAndOpensUrls() {
		mTools.Init();
		// InstallApk starts a view intent with a file URI, the package-archive type and only the
		// new-task flag; InstallApp starts one with no flags at all.
		mTools.InstallApk("/sdcard/update.apk");
		Intent install = shadowOf(mGame).getNextStartedActivity();
		assertEquals("file:///sdcard/update.apk application/vnd.android.package-archive", install.getDataString() + " " + install.getType());
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, install.getFlags());
		mTools.InstallApp("/sdcard/update.apk");
		assertEquals(0, shadowOf(mGame).getNextStartedActivity().getFlags());

		// OpenUrl starts a plain view intent on the URL.
		mTools.OpenUrl("https://example.com/news");
		Intent open = shadowOf(mGame).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW + " https://example.com/news", open.getAction() + " " + open.getDataString());
	}

	@Test
	public void dialogsSendTheGameTheirButtonsMessage() throws InterruptedException {
		mTools.Init();
		// The game's thread cancels the dialog before the UI thread has shown it: it never stays.
		Thread game = new Thread(() -> {
			mTools.ShowProgressDialog("Update", "Checking");
			mTools.CancleProgressDialog();
		});
		game.start();
		game.join();
		// Running the main looper's queued work lets the UI side act on both calls before the
		// dialog is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		// Called from the test's main thread, the dialog is showing at once, with no looper idle.
		mTools.ShowProgressDialog("Update", "Copying data");
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		mTools.CancleProgressDialog();
		assertFalse(progress.isShowing());

		// The callback string is an object, a method and a message separated by colons; a click
		// sends those three parts to the game.
		mTools.Mess("Notice", "Data copied", "OK", "Loader:OnCopied:done");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Loader|OnCopied|done", lastMessage());

		// Each button has its own callback; "Loader:OnYes" has no message part, so the game gets
		// an empty message.
		mTools.MessDoubleButton("Update", "Download now?", "Yes", "No", "Loader:OnYes", "Loader:OnNo:later");
		AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
		choice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Loader|OnYes|", lastMessage());
		choice.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Loader|OnNo|later", lastMessage());
	}

	@Test
	public void reportsTheAppStorageAndBattery() {
		assertEquals("com.raltatec.android.AOW 1.0", mTools.GetBundleId() + " " + mTools.GetBundleVersion());
		// With external storage not mounted, the card path is empty and the size is 0.
		assertEquals(" 0", mTools.GetSDCardPath() + " " + mTools.GetInstallAssetsSDCardSize());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		String card = Environment.getExternalStorageDirectory().getPath();
		assertEquals(card, mTools.GetSDCardPath());
		ShadowStatFs.registerStats(card, 1000, 500, 400);
		// ShadowStatFs counts 4096-byte blocks, so 400 available blocks give 1,638,400 bytes.
		assertEquals(400L * 4096, mTools.GetInstallAssetsSDCardSize());

		// No battery broadcast has been sent yet, so the level is -1.
		assertEquals(-1f, mTools.GetBatteryLevel(), 0);
		mGame.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 100));
		// A level of 45 on a scale of 100 gives 0.45.
		assertEquals(0.45f, mTools.GetBatteryLevel(), 0.0001);
	}
}
