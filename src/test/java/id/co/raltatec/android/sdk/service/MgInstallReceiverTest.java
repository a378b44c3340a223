/*
 * Sends two install referrer broadcasts before the game's first start, then checks the install
 * report that the start sends to the server. The report carries the source and campaign from the
 * decoded referrer, and the OS version name and code.
 */
package id.co.raltatec.android.sdk.service;

import static id.co.raltatec.android.sdk.SdkTestHelper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.brimetix.game.MainActivity;

import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class MgInstallReceiverTest {

	private final StandInServer mServer = new StandInServer();

	@After
	public void tearDown() {
		mServer.stop();
	}

	@Test
	public void theInstallReferrerIsSentWithTheInstall() throws Exception {
		mServer.start(StandInServer.KDefaultPort);
		// Play's broadcast to the receiver the manifest registers, with the referrer URL-encoded.
		Application app = RuntimeEnvironment.getApplication();
		// A referrer that is not URL-encoded is skipped, and the receiver goes on to the next.
		app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName())
				.putExtra("referrer", "utm_source=sale&utm_campaign=50%off"));
		// Each broadcast is idled through before the next, so the receiver handles them in order.
		shadowOf(Looper.getMainLooper()).idle();
		app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName())
				.putExtra("referrer", "utm_source%3Dnews%26utm_medium%3Dbanner%26utm_campaign%3Dspring"));
		shadowOf(Looper.getMainLooper()).idle();

		// Only now does the game start, and its start sends the install with what the receiver
		// stored.
		Robolectric.buildActivity(MainActivity.class).setup();

		// Polls until the server holds any install; get(0) is the first one it received.
		waitFor(() -> !mServer.getInstalls().isEmpty());
		Map<String, String> install = mServer.getInstalls().get(0);
		// news and spring come from the second, encoded referrer, so the skipped first one left no
		// values behind.
		assertEquals("news spring", install.get("ref_source") + " " + install.get("ref_campaign"));
		// The OS version is named by the VERSION_CODES field of its value (robolectric.properties: sdk=35)
		assertEquals("VANILLA_ICE_CREAM 35", install.get("os_version_name") + " " + install.get("os_version_code"));
	}
}
