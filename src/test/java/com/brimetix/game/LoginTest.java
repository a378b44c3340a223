/*
 * Runs the platform's own login screens on top of LoginTestBase. Each test first registers
 * accounts directly on the server, then opens the welcome screen with login() and moves between
 * dialogs found by their tags and view ids. At the end it reads what the game received through
 * member() or result(). Refusals are checked through the status text the welcome activity shows
 * after each click: either an SdkUtils string resource or a literal message from the server. The
 * helpers loginForm, fill and row keep this navigation in one place.
 */
package com.brimetix.game;

import static id.co.raltatec.android.sdk.SdkTestHelper.click;
import static id.co.raltatec.android.sdk.SdkTestHelper.dialog;
import static id.co.raltatec.android.sdk.SdkTestHelper.status;
import static id.co.raltatec.android.sdk.SdkTestHelper.text;
import static id.co.raltatec.android.sdk.SdkTestHelper.type;
import static id.co.raltatec.android.sdk.SdkTestHelper.view;
import static id.co.raltatec.android.sdk.SdkTestHelper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.DialogFragment;
import android.view.View;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import id.co.raltatec.android.sdk.common.SdkUtils;
import id.co.raltatec.android.sdk.common.ViewUtil;
import id.co.raltatec.android.sdk.core.manager.SharedSettingsManager;
import id.co.raltatec.android.sdk.core.model.SMember;
import id.co.raltatec.android.sdk.ui.activity.RaltatecWelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.server.StandInServer;

/**
 * A3: the game's Login_RaltatecAndroidSdk through the platform's own logins: name and password
 * (A3a), registration (A3b), forgot password (A3c) and the accounts saved on this device (A3e).
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest extends LoginTestBase {

	/** The platform login form, opened from the welcome screen. */
	private static DialogFragment loginForm(RaltatecWelcomeActivity aWelcome) throws InterruptedException {
		// Opens the form from the welcome dialog; dialog() then finds the login form by its
		// fragment tag once it is shown.
		click(dialog(aWelcome, "WelcomeDialogFragment"), "btnMgLogin");
		return dialog(aWelcome, "RaltatecLoginDialogFragment");
	}

	/** The token the SDK keeps for the account in this device's account list. */
	private String savedToken(String aUsername) {
		// Reads the device's account list, not the server. It throws NullPointerException for a
		// username that is not in the list, because getAccountFromUsername then returns null, as
		// the removal test below shows.
		return SharedSettingsManager.getInstance(mGame).getAccountFromUsername(aUsername).getToken();
	}

	@Test
	public void loginByNameAndPasswordSendsTheGameTheServersMember() throws Exception {
		register("alice", false);
		RaltatecWelcomeActivity closed = login();
		// Backing out of the welcome screen without logging in gives the game an empty message
		// rather than member JSON.
		closed.onBackPressed();
		assertEquals("", result(closed));

		RaltatecWelcomeActivity welcome = login();
		DialogFragment form = loginForm(welcome);
		type(form, "edtUsername", "");
		click(form, "btnLogin");
		// A blank username is refused with the SDK's own resource text, while the wrong password
		// below comes back as the server's literal message.
		assertEquals(welcome.getString(SdkUtils.msgBlankUsernamePassword), status(welcome));
		// Logs in by the e-mail that register gave the account ("alice" plus "@example.com"), not
		// by its username.
		type(form, "edtUsername", "alice@example.com");
		type(form, "edtPassword", "wrong1");
		click(form, "btnLogin");
		assertEquals("Wrong username or password", status(welcome));
		type(form, "edtPassword", "secret1");
		click(form, "btnLogin");

		SMember member = member(welcome);
		StandInServer.Account account = mServer.getAccount("alice");
		assertEquals(account.mId, member.getId());
		assertEquals("alice", member.getFullname());
		assertEquals(account.mEmail, member.getEmail());
		assertEquals(account.mRegisterTime, member.getRegisterTime());
		assertEquals("platform", member.getLoginSource());
		// The member's token matches the one now in the device's account list, so a successful
		// login also saved the account there.
		assertEquals(savedToken("alice"), member.getToken());
	}

	/**
	 * Retypes all four fields before each submit, so every attempt in the test depends only on its
	 * own arguments and not on the previous one.
	 */
	private static void fill(DialogFragment aForm, String aUsername, String aPassword, String aConfirmation, String aEmail) {
		type(aForm, "edtRegistrationUsername", aUsername);
		type(aForm, "edtRegistrationPassword", aPassword);
		type(aForm, "edtRegistrationPasswordConf", aConfirmation);
		type(aForm, "edtRegistrationEmail", aEmail);
		click(aForm, "btnCompleteRegistration");
	}

	@Test
	public void registrationRefusesBadEntriesThenLogsTheNewMemberIn() throws Exception {
		register("taken", false);
		RaltatecWelcomeActivity welcome = login();
		click(loginForm(welcome), "btnLoginRegister");
		DialogFragment form = dialog(welcome, "RegistrationDialogFragment");

		// Each attempt below changes one field away from the valid entry that finally succeeds, so
		// each status message can be traced to that one field.
		fill(form, "bobby", "secret1", "secret1", "bobby@");
		assertEquals(welcome.getString(SdkUtils.lblEmailIsNotValid), status(welcome));
		fill(form, "", "secret1", "secret1", "bobby@example.com");
		assertEquals(welcome.getString(SdkUtils.lblAllFieldsRequired), status(welcome));
		fill(form, "bobby", "secret1", "secret2", "bobby@example.com");
		assertEquals(welcome.getString(SdkUtils.lblPasswordDoNotMatch), status(welcome));
		// A five-character password is refused as too short, and the 21-character one below
		// ("secret1" three times) as too long; the seven-character "secret1" passes.
		fill(form, "bobby", "five5", "five5", "bobby@example.com");
		assertEquals("Username or password is too short", status(welcome));
		fill(form, "bobby", "secret1secret1secret1", "secret1secret1secret1", "bobby@example.com");
		assertEquals("Username or password is too long", status(welcome));
		// "taken" was registered at the start of the test, so only the server can refuse this
		// entry.
		fill(form, "taken", "secret1", "secret1", "bobby@example.com");
		assertEquals("Username already exists", status(welcome));
		fill(form, "bobby", "secret1", "secret1", "bobby@example.com");

		SMember member = member(welcome);
		assertEquals(mServer.getAccount("bobby").mId, member.getId());
		assertEquals("bobby@example.com", member.getEmail());
		// A member who registered through the form comes back with getIsRegister true.
		assertTrue(member.getIsRegister());
		assertEquals(savedToken("bobby"), member.getToken());
	}

	@Test
	public void forgotPasswordAsksTheSecretQuestionThenReturnsToTheLoginForm() throws Exception {
		register("carol", false);
		StandInServer.Account account = mServer.getAccount("carol");
		// The question and answer are set directly on the server's account record; the spinner
		// choice and typed answer below are compared against them.
		account.mQuestionId = "2";
		account.mAnswer = "Bandung";
		RaltatecWelcomeActivity welcome = login();
		click(loginForm(welcome), "txtForgotPassword");
		DialogFragment form = dialog(welcome, "ForgotPasswordDialogFragment");

		click(form, "btnForgotPasswordSubmit");
		assertEquals(welcome.getString(SdkUtils.lblPleaseEnterAnEmail), status(welcome));
		type(form, "edtForgotPasswordEmail", "carol");
		click(form, "btnForgotPasswordSubmit");
		assertEquals(welcome.getString(SdkUtils.lblEmailIsNotValid), status(welcome));
		type(form, "edtForgotPasswordEmail", "carol@example.com");
		click(form, "btnForgotPasswordSubmit");
		// The secret-question panel becomes visible only after the server has answered the e-mail
		// step, so the test waits for it before using the spinner.
		waitFor(() -> view(form, "llSecretQuestion").getVisibility() == View.VISIBLE);
		((Spinner) view(form, "spinnerSecretQuestion")).setSelection(1);
		type(form, "edtSecretQuestionAnswer", "Jakarta");
		click(form, "btnForgotPasswordSubmit");
		assertEquals("The answer does not match", status(welcome));
		// Accepted although the stored answer is capitalised, so this check does not depend on the
		// case of that letter.
		type(form, "edtSecretQuestionAnswer", "bandung");
		click(form, "btnForgotPasswordSubmit");

		// Finding the login form again shows the forgot-password form gave way to it after the
		// reset.
		dialog(welcome, "RaltatecLoginDialogFragment");
		assertEquals(welcome.getString(SdkUtils.lblSuccessfulResetPassword), status(welcome));

		// A server that lists no questions: the form sends the e-mail without a question.
		mServer.getQuestions().clear();
		click(dialog(welcome, "RaltatecLoginDialogFragment"), "txtForgotPassword");
		DialogFragment noQuestions = dialog(welcome, "ForgotPasswordDialogFragment");
		type(noQuestions, "edtForgotPasswordEmail", "carol@example.com");
		click(noQuestions, "btnForgotPasswordSubmit");
		waitFor(() -> view(noQuestions, "llSecretQuestion").getVisibility() == View.VISIBLE);
		click(noQuestions, "btnForgotPasswordSubmit");
		// With no questions listed, a second submit leaves the forgot-password dialog showing.
		assertTrue(noQuestions.getDialog().isShowing());
	}

	/** The list's row of the account. */
	private static View row(GridView aList, String aUsername) {
		// Builds each row from the adapter with no view to reuse, so each is a fresh view and not
		// the one on screen. Returns null when no row shows the username, which the removal check
		// relies on.
		for (int i = 0; i < aList.getAdapter().getCount(); i++) {
			View row = aList.getAdapter().getView(i, null, aList);
			if (((TextView) row.findViewById(ViewUtil.getId("txtAccountUsername"))).getText().toString().equals(aUsername)) {
				return row;
			}
		}
		return null;
	}

	@Test
	public void aSavedAccountLogsInAndAnotherIsRemoved() throws Exception {
		// Both accounts are saved, so both appear in the device's account list.
		register("dave", true);
		register("erin", true);
		RaltatecWelcomeActivity welcome = login();
		click(loginForm(welcome), "btnAccountList");
		GridView list = (GridView) view(dialog(welcome, "AccountListDialogFragment"), "gvAccountList");

		row(list, "dave").findViewById(ViewUtil.getId("btnRemoveAccount")).performClick();
		DialogFragment confirm = dialog(welcome, "ConfirmDialogFragment");
		// The confirmation text is msgRemoveAccount formatted with the chosen username.
		assertEquals(String.format(welcome.getString(SdkUtils.msgRemoveAccount), "dave"), text(confirm, "txtLabel"));
		click(confirm, "btnOk");
		assertNull(row(list, "dave"));
		// Removal takes the account out of both the visible list and the device's stored settings.
		assertNull(SharedSettingsManager.getInstance(mGame).getAccountFromUsername("dave"));

		// Tapping a saved row logs in with no password typed, using what that row stores.
		row(list, "erin").performClick();
		SMember member = member(welcome);
		assertEquals("erin", member.getUsername());
		assertEquals("erin@example.com", member.getEmail());
	}
}
