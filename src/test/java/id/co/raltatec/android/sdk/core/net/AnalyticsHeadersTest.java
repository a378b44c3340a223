/*
 * Checks the analytics headers that SDK requests carry. Before any login, the game's init request
 * has the SDK's Analytics-Auth value and an empty user object. After a guest plays now, the server
 * login request carries the same user values the SDK reports, and the guest's uid in the auth
 * header. The server records headers per request path, so they are read by endpoint.
 */
package id.co.raltatec.android.sdk.core.net;

import static id.co.raltatec.android.sdk.SdkTestHelper.click;
import static id.co.raltatec.android.sdk.SdkTestHelper.dialog;
import static id.co.raltatec.android.sdk.SdkTestHelper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.brimetix.game.MainActivity;
import com.sun.net.httpserver.Headers;

import id.co.raltatec.android.sdk.RaltatecAndroidSdk;
import id.co.raltatec.android.sdk.ui.activity.RaltatecWelcomeActivity;

import java.net.URLDecoder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsHeadersTest {

	private final StandInServer mServer = new StandInServer();

	@After
	public void tearDown() {
		mServer.stop();
	}

	/** The auth value without its time, which moves on from one request to the next. */
	private static String untimed(String aAuth) {
		// Drops every ";tim=<digits>;" field, so "a;tim=123;b" becomes "a;b".
		return aAuth.replaceAll(";tim=[0-9]+;", ";");
	}

	@Test
	public void requestsCarryTheMainspringAuthAndTheUsersValues() throws Exception {
		mServer.start(StandInServer.KDefaultPort);
		// Storage permissions are granted before the game's activity is created.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
				"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE");
		MainActivity game = Robolectric.buildActivity(MainActivity.class).setup().get();
		game.Login_RaltatecAndroidSdk(11);
		// Once the welcome screen has been started for a result, the init request's headers are
		// read.
		waitFor(() -> shadowOf(game).peekNextStartedActivityForResult() != null);

		RaltatecAndroidSdk.Events events = RaltatecAndroidSdk.getEvents();
		Headers init = mServer.getRequestHeaders().get("/game/init");
		assertTrue(init.getFirst("Analytics-Auth"), init.getFirst("Analytics-Auth").startsWith("pid=12;ver=1.0;verid=1;"));
		// The SDK's own value is URL-encoded, while the server records it decoded, so it is
		// decoded before both sides drop their times and are compared.
		assertEquals(untimed(URLDecoder.decode(events.getAnalyticsAuthHeader(), "UTF-8")), untimed(init.getFirst("Analytics-Auth")));
		// No player is known yet, so the user header is an empty JSON object.
		assertEquals("{}", init.getFirst("Analytics-User"));

		// A guest plays now; the next request carries the guest's values.
		RaltatecWelcomeActivity welcome = Robolectric.buildActivity(RaltatecWelcomeActivity.class, shadowOf(game).getNextStartedActivityForResult().intent).setup().get();
		click(dialog(welcome, "WelcomeDialogFragment"), "btnPlayNow");
		// The SDK's own parameter gains a uid field once the guest is known.
		waitFor(() -> events.getAnalyticsUserParameter().contains("\"uid\""));
		String user = events.getAnalyticsUserParameter();
		// The server's first account is taken to be the guest that play now created.
		long guest = mServer.getAccounts().values().iterator().next().mId;
		assertTrue(user, user.contains("\"uid\": " + guest));
		// Setting the server info sends the server login request whose headers are checked next.
		game.SetServerInfo_RaltatecAndroidSdk(2, "hero", "Hero", 5, 0);
		waitFor(() -> mServer.getRequestHeaders().containsKey("/game/server/login"));
		Headers serverLogin = mServer.getRequestHeaders().get("/game/server/login");
		assertEquals(user, serverLogin.getFirst("Analytics-User"));
		// The auth header now carries the guest's uid between semicolons.
		assertTrue(serverLogin.getFirst("Analytics-Auth").contains(";uid=" + guest + ";"));
	}
}
