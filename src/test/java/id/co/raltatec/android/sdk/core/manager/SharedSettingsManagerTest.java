/*
 * Exercises SharedSettingsManager on Robolectric's external storage, starting from an empty list.
 * It checks how accounts are kept (one per name, newest first, LINE excluded), removal, and that
 * game settings are replaced per product id. Last, it checks that the stored file does not hold a
 * saved name as readable text.
 */
package id.co.raltatec.android.sdk.core.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import id.co.raltatec.android.sdk.core.model.SAccount;
import id.co.raltatec.android.sdk.core.model.SGameSetting;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SharedSettingsManagerTest {

	/**
	 * Every account built here has game name AOW and both flags false, so only the name, token,
	 * time and login source vary.
	 */
	private static SAccount account(String aName, String aToken, long aTime, String aSource) {
		return new SAccount(aName, aToken, "AOW", aTime, false, false, aSource);
	}

	@Test
	public void accountsAndGameSettingsAreSharedOnExternalStorage() throws Exception {
		SharedSettingsManager settings = SharedSettingsManager.getInstance(RuntimeEnvironment.getApplication());
		// Nothing has been saved yet, so the load gives null rather than an empty list.
		assertNull(settings.loadSharedAccount(true));

		settings.saveSharedAccount(account("rina", "t1", 100, "platform"));
		settings.saveSharedAccount(account("budi", "t2", 200, "facebook"));
		// A later save under rina replaces the earlier one: t1 is gone, and t3 at time 300 is
		// kept.
		settings.saveSharedAccount(account("rina", "t3", 300, "platform"));
		settings.saveSharedAccount(account("sari", "t4", 400, "line"));
		// Newest first; a name is kept once, and LINE accounts are not shared.
		List<SAccount> accounts = settings.loadSharedAccount(true);
		// Four saves leave two accounts: rina's older entry was replaced, and sari's LINE account
		// was never kept.
		assertEquals(2, accounts.size());
		assertEquals("rina t3, budi t2", accounts.get(0).getUsername() + " " + accounts.get(0).getToken() + ", "
				+ accounts.get(1).getUsername() + " " + accounts.get(1).getToken());
		// Removes budi using the object the load returned. rina is still found afterwards, with
		// her newer token.
		settings.removeSharedAccount(accounts.get(1));
		assertNull(settings.getAccountFromUsername("budi"));
		assertEquals("t3", settings.getAccountFromUsername("rina").getToken());

		settings.saveGameSetting(new SGameSetting(12L, false));
		settings.saveGameSetting(new SGameSetting(30L, false));
		// Product 12 is saved a second time and replaces its first setting, so two settings remain
		// and product 12 reports the true flag.
		settings.saveGameSetting(new SGameSetting(12L, true));
		assertEquals(2, settings.loadGameSettings().size());
		assertTrue(settings.getGameSettingFromProductId(12L).hasDoneInvites());

		// The platform's folder on external storage, which its other games read; not in plain text.
		File[] folders = Environment.getExternalStorageDirectory().listFiles((aDir, aName) -> aName.endsWith("_SDK"));
		String stored = new String(Files.readAllBytes(new File(folders[0], "shared_acc.json").toPath()), "UTF-8");
		// The assert's message is the stored content, printed if the name shows up in it.
		assertFalse(stored, stored.contains("rina"));
	}
}
