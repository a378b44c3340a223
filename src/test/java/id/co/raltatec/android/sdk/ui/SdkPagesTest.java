/*
 * Drives the SDK's page flows under Robolectric. A bare Activity plays the game,
 * RaltatecAndroidSdk calls start SDK activities, and startedBy rebuilds each started intent as a
 * set-up activity whose dialogs are found by fragment tag. setUp starts the StandInServer and
 * grants storage permissions before the SDK instance is first created, and tearDown stops the
 * server. Tests that call signUp first get the saved token into page URLs and server requests.
 * Outcomes are read from shadows: started intents, result codes, the last URL loaded in a WebView,
 * and dialog texts.
 */
package id.co.raltatec.android.sdk.ui;

import static id.co.raltatec.android.sdk.SdkTestHelper.click;
import static id.co.raltatec.android.sdk.SdkTestHelper.dialog;
import static id.co.raltatec.android.sdk.SdkTestHelper.signUp;
import static id.co.raltatec.android.sdk.SdkTestHelper.text;
import static id.co.raltatec.android.sdk.SdkTestHelper.view;
import static id.co.raltatec.android.sdk.SdkTestHelper.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RatingBar;

import id.co.raltatec.android.sdk.RaltatecAndroidSdk;
import id.co.raltatec.android.sdk.common.SdkUtils;
import id.co.raltatec.android.sdk.common.ViewUtil;
import id.co.raltatec.android.sdk.core.manager.SharedPreferencesManager;
import id.co.raltatec.android.sdk.core.model.SUpdateInformation;
import id.co.raltatec.android.sdk.ui.activity.RaltatecTopupActivity;
import id.co.raltatec.android.sdk.ui.activity.RaltatecWelcomeActivity;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import standin.server.StandInServer;

/**
 * The SDK's server list, web pages, update check, rating and about screens, opened by the game's
 * calls, against the stand-in API server.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkPagesTest {

	/**
	 * The prefix every page URL below is checked against. It uses the same KDefaultPort the server
	 * is started on in setUp.
	 */
	private static final String KApi = "http://localhost:" + StandInServer.KDefaultPort + "/v1";

	/**
	 * Started in setUp and stopped in tearDown, so the fixed port is released between tests.
	 */
	private final StandInServer mServer = new StandInServer();
	/**
	 * The plain Activity the SDK is attached to. SDK screens are started from it and read back
	 * through its shadow.
	 */
	private Activity mGame;

	@Before
	public void setUp() throws Exception {
		mServer.start(StandInServer.KDefaultPort);
		// Both storage permissions are granted before the SDK instance is first created below.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
				"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE");
		mGame = Robolectric.buildActivity(Activity.class).setup().get();
		// Creates the SDK instance for mGame before any test runs. sdk() passes the same activity
		// on every later call.
		RaltatecAndroidSdk.getInstance(mGame);
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	private RaltatecAndroidSdk sdk() {
		return RaltatecAndroidSdk.getInstance(mGame);
	}

	/**
	 * Takes the next intent mGame started and builds it into an activity of aClass. Each call
	 * consumes one intent, so it must follow exactly one SDK call that starts a screen.
	 */
	private <T extends Activity> T startedBySdk(Class<T> aClass) {
		return Robolectric.buildActivity(aClass, shadowOf(mGame).getNextStartedActivity()).setup().get();
	}

	/**
	 * Returns the WebView with id wvTopupOther inside aActivity's WebViewDialogFragment.
	 */
	private static WebView page(Activity aActivity) throws InterruptedException {
		return (WebView) view(dialog(aActivity, "WebViewDialogFragment"), "wvTopupOther");
	}

	/**
	 * Returns the URL last handed to the WebView, as recorded by its shadow. No page content is
	 * fetched.
	 */
	private static String pageUrl(Activity aActivity) throws InterruptedException {
		return shadowOf(page(aActivity)).getLastLoadedUrl();
	}

	/**
	 * The server list arrives asynchronously, so the slot is polled until it holds one child, the
	 * clickable server entry.
	 */
	private ViewGroup serverSlot(RaltatecWelcomeActivity aWelcome, String aId) throws InterruptedException {
		ViewGroup slot = (ViewGroup) view(dialog(aWelcome, "ServerDialogFragment"), aId);
		waitFor(() -> slot.getChildCount() == 1);
		return slot;
	}

	@Test
	public void serverListReturnsThePickedServerAfterLoggingInToIt() throws Exception {
		signUp(mGame, "player1");
		sdk().displayServerList();
		RaltatecWelcomeActivity welcome = startedBySdk(RaltatecWelcomeActivity.class);

		// Picking the recommended server must log in to it on the server before the screen
		// finishes with RESULT_OK. The result intent is then decoded by IntentToServer.
		serverSlot(welcome, "layoutRecommended").getChildAt(0).performClick();
		waitFor(welcome::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(welcome).getResultCode());
		assertEquals("S1 Dawn", RaltatecAndroidSdk.IntentToServer(shadowOf(welcome).getResultIntent()).getName());
		// The account's last server id shows that the pick was sent to the server, not only
		// returned to the game.
		assertEquals(101, mServer.getAccount("player1").mLastServerId);
	}

	@Test
	public void aPickWhoseScreenClosedBeforeItsReplyIsDropped() throws Exception {
		signUp(mGame, "player1");
		sdk().displayServerList();
		ActivityController<RaltatecWelcomeActivity> list = Robolectric.buildActivity(RaltatecWelcomeActivity.class, shadowOf(mGame).getNextStartedActivity()).setup();
		View pick = serverSlot(list.get(), "layoutRecommended").getChildAt(0);
		// The stand-in answers under its lock, so holding it keeps the reply back until the screen is gone.
		synchronized (mServer) {
			pick.performClick();
			((DialogFragment) list.get().getFragmentManager().findFragmentByTag("ServerDialogFragment")).getDialog().cancel();
			shadowOf(Looper.getMainLooper()).idle();
			list.pause().stop().destroy();
		}
		// The server records the pick once the lock is released. The sleep and idle then give a
		// late reply time to reach the main looper, so the check below proves the reply was
		// dropped rather than simply not yet delivered.
		waitFor(() -> mServer.getAccount("player1").mLastServerId == 101);
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		// RESULT_CANCELED is the default when no result is set, so it shows the late reply never
		// set RESULT_OK.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(list.get()).getResultCode());
	}

	@Test
	public void aServerUnderMaintenanceCannotBePickedAndAnEmptyListSaysNoneIsAvailable() throws Exception {
		signUp(mGame, "player1");
		// Making 103 the account's last server puts that server in the recent slot, and its entry
		// must be disabled.
		mServer.getAccount("player1").mLastServerId = 103;
		sdk().displayServerList();
		assertFalse(serverSlot(startedBySdk(RaltatecWelcomeActivity.class), "layoutRecent").getChildAt(0).isEnabled());

		// With the server's list emptied, the next request returns no servers and must show the
		// no-server status instead of slots.
		mServer.getServers().clear();
		sdk().displayServerList();
		RaltatecWelcomeActivity welcome = startedBySdk(RaltatecWelcomeActivity.class);
		assertEquals(mGame.getString(SdkUtils.msgNoServerAvailable), text(dialog(welcome, "StatusDialogFragment"), "txtLabel"));
	}

	@Test
	public void profileSupportTopupHistoryAndEulaPagesOpen() throws Exception {
		// No one has signed up yet, so there is no token and the profile request stops at the
		// invalid-token status.
		sdk().displayUserProfile();
		RaltatecWelcomeActivity noProfile = startedBySdk(RaltatecWelcomeActivity.class);
		assertEquals(mGame.getString(SdkUtils.msgInvalidToken), text(dialog(noProfile, "StatusDialogFragment"), "txtLabel"));

		signUp(mGame, "player1");
		// Expected query start: site, product id and the saved token. Further parameters may
		// follow, which is why the checks use startsWith.
		String params = "?site=raltatec&product_id=12&token=" + SharedPreferencesManager.getInstance(mGame).loadMgToken() + "&";
		sdk().displayUserProfile();
		RaltatecWelcomeActivity profile = startedBySdk(RaltatecWelcomeActivity.class);
		assertTrue(pageUrl(profile).startsWith(KApi + "/member/profile" + params));
		// Cancelling the page's dialog must finish the screen that hosts it once the looper has
		// run.
		dialog(profile, "WebViewDialogFragment").getDialog().cancel();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(profile.isFinishing());
		sdk().displayContactSupport();
		assertTrue(pageUrl(startedBySdk(RaltatecWelcomeActivity.class)).startsWith(KApi + "/member/support" + params));
		sdk().displayTopupHistory();
		assertTrue(pageUrl(startedBySdk(RaltatecWelcomeActivity.class)).startsWith(KApi + "/member/topupHistory" + params));

		// The EULA page is reached through the welcome, login and registration dialogs. Its URL
		// carries no token, so only site and product id are checked.
		sdk().login(11);
		RaltatecWelcomeActivity welcome = startedBySdk(RaltatecWelcomeActivity.class);
		click(dialog(welcome, "WelcomeDialogFragment"), "btnMgLogin");
		click(dialog(welcome, "RaltatecLoginDialogFragment"), "btnLoginRegister");
		click(dialog(welcome, "RegistrationDialogFragment"), "btnRegistrationEula");
		assertTrue(pageUrl(welcome).startsWith(KApi + "/game/eula?site=raltatec&product_id=12&"));
	}

	@Test
	public void contactSupportOpensTheAIHelpChatWhenTheInitTurnedItOn() throws Exception {
		SharedPreferencesManager prefs = SharedPreferencesManager.getInstance(mGame);
		// These four saved values send contact support to the chat SDK instead of a support page.
		// No activity starts, and success is read from the chat SDK's log tag.
		prefs.saveAIHelpStatus(1);
		prefs.saveAIHelpAppId("aow");
		prefs.saveAIHelpAppKey("key");
		prefs.saveAIHelpDomain("aihelp.localhost");
		sdk().displayContactSupport();

		assertNull(shadowOf(mGame).getNextStartedActivity());
		waitFor(() -> ShadowLog.getLogsForTag("ELvaChatServiceSdk").stream().anyMatch(aLog -> aLog.msg.startsWith("showElva guest, user guest")));
	}

	@Test
	public void pageActionsMailSmsAndTheTopupThankYou() throws Exception {
		sdk().displayContactSupport();
		RaltatecWelcomeActivity support = startedBySdk(RaltatecWelcomeActivity.class);
		WebView page = page(support);
		WebViewClient client = shadowOf(page).getWebViewClient();
		String appLink = "intent://open#Intent;scheme=aow;S.browser_fallback_url=";
		assertTrue(client.shouldOverrideUrlLoading(page, appLink + URLEncoder.encode(KApi + "/game/download", "UTF-8") + ";end"));
		assertEquals(KApi + "/game/download", shadowOf(page).getLastLoadedUrl());
		assertFalse(client.shouldOverrideUrlLoading(page, appLink + URLEncoder.encode("file:///sdcard/notes.html", "UTF-8") + ";end"));
		assertEquals(KApi + "/game/download", shadowOf(page).getLastLoadedUrl());
		// A mailto: link starts a chooser whose wrapped intent carries the address in EXTRA_EMAIL.
		assertTrue(client.shouldOverrideUrlLoading(page, "mailto:support@localhost"));
		Intent mail = shadowOf(support).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertArrayEquals(new String[] {"support@localhost"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		// A #mg_message: fragment holding URL-encoded JSON asks for an SMS. After OK in the
		// confirm dialog, an smsto: intent is started with the message as sms_body, and the
		// support screen finishes.
		String sms = URLEncoder.encode("{\"phone\":\"0812345\",\"message\":\"REG GEMS\"}", "UTF-8");
		assertTrue(client.shouldOverrideUrlLoading(page, KApi + "/member/support#mg_message:" + sms));
		click(dialog(support, "ConfirmDialogFragment"), "btnOk");
		Intent compose = shadowOf(support).getNextStartedActivity();
		assertEquals("smsto:0812345 REG GEMS", compose.getDataString() + " " + compose.getStringExtra("sms_body"));
		assertTrue(support.isFinishing());

		signUp(mGame, "player1");
		// A purchase needs a signed-up player and server info. Clicking channel 1 then leads to
		// the payment web page.
		sdk().setServerInfo(101, "char7", "Hero", 12, 0);
		sdk().purchase(12, null, 0, "");
		RaltatecTopupActivity topup = startedBySdk(RaltatecTopupActivity.class);
		ViewGroup channels = (ViewGroup) view(dialog(topup, "PaymentChannelsDialogFragment"), "llSupportedChannel");
		channels.getChildAt(1).findViewById(ViewUtil.getId("btnPaymentChannel")).performClick();
		WebView web = page(topup);
		// Navigating to /billing/thankyou is intercepted and replaced by the thank-you status
		// dialog.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, KApi + "/billing/thankyou"));
		assertEquals(topup.getString(SdkUtils.msgTopupThankyou), text(dialog(topup, "StatusDialogFragment"), "txtLabel"));
	}

	@Test
	public void updateCheckOffersANewerVersionAndOpensItsFile() throws Exception {
		List<String> results = new ArrayList<>();
		// Each callback records its error name. With no update set on the server, the first check
		// reports KErrNotFound.
		sdk().checkForUpdate((aError, aInfo) -> results.add(aError.name()));
		waitFor(() -> !results.isEmpty());

		SUpdateInformation update = new SUpdateInformation();
		update.setVersionCode(2);
		update.setUrl(KApi + "/files/aow-2.apk");
		// With version code 2 set on the server, the next check must treat the update as newer and
		// offer it in a confirm dialog.
		mServer.setClientUpdate(update);
		sdk().checkForUpdate((aError, aInfo) -> results.add(aError.name()));
		assertEquals(mGame.getString(SdkUtils.msgUpdateAvailable), text(dialog(mGame, "ConfirmDialogFragment"), "txtLabel"));
		click(dialog(mGame, "ConfirmDialogFragment"), "btnOk");
		// Pressing OK starts an intent whose data is the update's URL.
		assertEquals(KApi + "/files/aow-2.apk", shadowOf(mGame).getNextStartedActivity().getDataString());
		// Both checks report in call order: KErrNotFound first, then KErrNone for the offered
		// update.
		assertEquals("[KErrNotFound, KErrNone]", results.toString());
	}

	@Test
	public void ratingAtTheManifestsMinimumOpensTheStorePageAndAboutShowsTheVersions() throws Exception {
		// With the login counter at 3, level 5 meets the rating dialog's minimum, so the dialog
		// opens.
		SharedPreferencesManager.getInstance(mGame).saveLoginRatingCounter(3);
		sdk().openRatingDialog(5);
		((RatingBar) view(dialog(mGame, "RatingDialogFragment"), "ratingBar")).setRating(4);
		// A rating of 4 sends the player to the store page and shows the finish message.
		click(dialog(mGame, "RatingDialogFragment"), "btnSubmit");

		assertEquals("market://details?id=com.raltatec.android.AOW", shadowOf(mGame).getNextStartedActivity().getDataString());
		assertTrue(text(dialog(mGame, "StatusDialogFragment"), "txtLabel").startsWith(mGame.getString(SdkUtils.msgRatingMessageFinish)));

		sdk().openAbout();
		// The two version labels of the About dialog, joined here with a comma.
		assertEquals("SDK version 3.2.1, Game version 1.0", text(dialog(mGame, "AboutDialogFragment"), "txtSdkVersion") + ", "
				+ text(dialog(mGame, "AboutDialogFragment"), "txtGameVersion"));
	}

	@Test
	public void ratingWaitsForTheLevelOpensOnceAndALowRatingStaysInTheGame() throws Exception {
		SharedPreferencesManager.getInstance(mGame).saveLoginRatingCounter(3);
		// Level 4 is below the minimum, so no dialog is added even after the looper has run.
		sdk().openRatingDialog(4);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(mGame.getFragmentManager().findFragmentByTag("RatingDialogFragment"));

		sdk().openRatingDialog(5);
		((RatingBar) view(dialog(mGame, "RatingDialogFragment"), "ratingBar")).setRating(3);
		// A rating of 3 starts no activity, so the player stays in the game.
		click(dialog(mGame, "RatingDialogFragment"), "btnSubmit");
		assertNull(shadowOf(mGame).getNextStartedActivity());
		// Once the player has rated, the dialog does not open again, even at a level that meets
		// the minimum.
		sdk().openRatingDialog(5);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(mGame.getFragmentManager().findFragmentByTag("RatingDialogFragment"));
	}
}
