/*
 * Checks that each FCM token given to MgGcmListenerService reaches the StandInServer, the saved
 * preferences, and the Facebook and AppsFlyer SDKs. The test starts the server and turns on debug
 * logging in both SDKs. It then creates the manifest's content providers by hand, builds the
 * service and feeds it two tokens. Because the uploads finish on other threads, each result is
 * polled with waitFor against the server's token map, SharedPreferencesManager and Robolectric's
 * ShadowLog.
 */
package id.co.raltatec.android.sdk.service;

import static id.co.raltatec.android.sdk.SdkTestHelper.waitFor;

import android.content.ContentProvider;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import com.appsflyer.AppsFlyerLib;
import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;
import com.google.firebase.iid.FirebaseInstanceId;

import id.co.raltatec.android.sdk.core.manager.SharedPreferencesManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import standin.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class PushTokenTest {

	/**
	 * One server per test instance. tearDown stops it after each test, since every test binds the
	 * same KDefaultPort.
	 */
	private final StandInServer mServer = new StandInServer();

	@After
	public void tearDown() {
		mServer.stop();
	}

	/**
	 * True when any captured log message contains aText. Entries with a null message are skipped,
	 * so contains is never called on null.
	 */
	private static boolean logged(String aText) {
		return ShadowLog.getLogs().stream().anyMatch(l -> l.msg != null && l.msg.contains(aText));
	}

	@Test
	public void eachNewTokenGoesToTheServerAndToFacebookAndAppsFlyer() throws Exception {
		mServer.start(StandInServer.KDefaultPort);
		// Facebook and AppsFlyer (the real SDKs) say in their logs what they got.
		FacebookSdk.setIsDebugEnabled(true);
		// APP_EVENTS logging makes the Facebook SDK print the app events it records, which is
		// where the fb_mobile_obtain_push_token event is looked for below.
		FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);
		AppsFlyerLib.getInstance().setDebugLog(true);
		// Android creates the manifest's content providers as the process starts; Robolectric doesn't.
		Context app = RuntimeEnvironment.getApplication();
		// Each provider class is loaded by name and created with its own ProviderInfo, so whatever
		// those providers set up on creation is in place before the service is built.
		for (ProviderInfo provider : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
			Robolectric.buildContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class)).create(provider);
		}
		// create() runs the service's onCreate. The token callback is then called directly rather
		// than through Firebase messaging.
		MgGcmListenerService service = Robolectric.buildService(MgGcmListenerService.class).create().get();

		service.onNewToken("fcm-token-1");
		// No one is logged in: the server keeps it under uid -1, and the SDK keeps it as sent.
		waitFor(() -> "fcm-token-1".equals(mServer.getPushTokens().get("-1"))
				&& "fcm-token-1".equals(SharedPreferencesManager.getInstance(app).loadPushToken()));
		// The AppsFlyer log line is matched by the Firebase instance token after a comma, not by
		// the token passed to onNewToken.
		String instanceToken = FirebaseInstanceId.getInstance().getToken();
		waitFor(() -> logged("\"_eventName\":\"fb_mobile_obtain_push_token\"") && logged("updateServerUninstallToken called with: ")
				&& logged("," + instanceToken));

		// A second token must replace the first under the same uid -1 key, not be skipped as
		// already sent.
		service.onNewToken("fcm-token-2");
		waitFor(() -> "fcm-token-2".equals(mServer.getPushTokens().get("-1")));
	}
}
