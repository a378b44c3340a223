/*
 * Drives automaticLogin and fullScreenLogin through the welcome activity they start, using mGame,
 * mServer and member from LoginTestBase. automaticLogin is called three times. Only the first call
 * registers a guest; the later calls, even after a silent logout, return that guest's token.
 */
package com.brimetix.game;

import static id.co.raltatec.android.sdk.SdkTestHelper.click;
import static id.co.raltatec.android.sdk.SdkTestHelper.dialog;
import static id.co.raltatec.android.sdk.SdkTestHelper.startedBy;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import id.co.raltatec.android.sdk.RaltatecAndroidSdk;
import id.co.raltatec.android.sdk.common.Constants;
import id.co.raltatec.android.sdk.core.model.SMember;
import id.co.raltatec.android.sdk.ui.activity.RaltatecWelcomeActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * B1: the SDK's automatic and full-screen logins, and the UI-ready notice to the game. The SDK's
 * singletons keep the context of a class's first test, whose stored token a later test would
 * find: this class holds one test.
 */
@RunWith(RobolectricTestRunner.class)
public class AutomaticLoginTest extends LoginTestBase {

	private SMember automaticLogin() throws InterruptedException {
		// Starts the login with false and no callback, then reads the member from the welcome
		// activity that the call launched.
		RaltatecAndroidSdk.getInstance(mGame).automaticLogin(false, null);
		return member(startedBy(mGame, RaltatecWelcomeActivity.class));
	}

	@Test
	public void automaticLoginMakesAGuestThenUsesItsTokenThenItsSavedAccount() throws Exception {
		SMember guest = automaticLogin();
		assertTrue(guest.isTemporaryGuest());
		assertEquals("playnow", guest.getLoginSource());
		assertTrue(mServer.getAccount(guest.getUsername()).isGuest());

		assertEquals(guest.getToken(), automaticLogin().getToken());
		RaltatecAndroidSdk.getInstance(mGame).silentLogout();
		assertEquals(guest.getToken(), automaticLogin().getToken());
		// A single account on the server shows that no later call registered a second guest.
		assertEquals(1, mServer.getAccounts().size());

		List<Constants.UIType> ready = new ArrayList<>();
		// Collects each UI type the SDK reports as ready; pressing the login button must report
		// LoginUI first.
		RaltatecAndroidSdk.getInstance(mGame).fullScreenLogin(ready::add);
		click(dialog(startedBy(mGame, RaltatecWelcomeActivity.class), "WelcomeDialogFragment"), "btnMgLogin");
		assertEquals(Constants.UIType.LoginUI, ready.get(0));
	}
}
