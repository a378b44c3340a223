/*
 * Follows push messages through the SDK: a cold start from an earlier message, a message dropped
 * for lacking a body, a complete message shown as a notification with a picture and sound, and an
 * open of that notification while the game runs. The receive and open events are checked in the
 * SDK's analytics log. The tracker writes that log on its own thread, so the test polls it with
 * waitFor.
 */
package id.co.raltatec.android.sdk.service;

import static id.co.raltatec.android.sdk.SdkTestHelper.analyticsLog;
import static id.co.raltatec.android.sdk.SdkTestHelper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.brimetix.game.MainActivity;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {

	private final StandInServer mServer = new StandInServer();
	private final Application mApp = RuntimeEnvironment.getApplication();

	@After
	public void tearDown() {
		mServer.stop();
	}

	/** How many open_push events of the message aId the log holds. */
	private static long opens(String aLog, String aId) {
		// Splitting at each "name": key makes every piece start with one event's name. A piece
		// counts when it starts with "open_push" and contains the id, so a log with two open_push
		// events for m7 gives 2. The text before the first name is a piece too, but it never
		// counts.
		return Arrays.stream(aLog.split("\"name\":")).filter(e -> e.startsWith("\"open_push\"") && e.contains("\"id\":\"" + aId + "\"")).count();
	}

	@Test
	public void aMessageShowsItsNotificationAndOpeningItReportsTheOpen() throws Exception {
		mServer.start(StandInServer.KDefaultPort);
		// A cold start from an earlier message: the game starts with it and reports the open once.
		Bundle earlier = new Bundle();
		earlier.putString("id", "m6");
		// The launch intent, turned into ACTION_VIEW, carries the earlier message's bundle under
		// push.
		Robolectric.buildActivity(MainActivity.class, mApp.getPackageManager().getLaunchIntentForPackage(mApp.getPackageName())
				.setAction(Intent.ACTION_VIEW).putExtra("push", earlier)).setup();

		// The service is created without binding, and onMessageReceived is called by hand.
		MgGcmListenerService service = Robolectric.buildService(MgGcmListenerService.class).create().get();
		NotificationManager notifications = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
		Map<String, String> data = new HashMap<>();
		data.put("title", "Double gems");
		data.put("id", "m7");
		// A message without a body is dropped.
		service.onMessageReceived(new RemoteMessage("123456789012", data));
		assertEquals(0, shadowOf(notifications).size());

		data.put("body", "Today only");
		data.put("IMG", "http://localhost:18087/v1/images/logo.png");
		service.onMessageReceived(new RemoteMessage("123456789012", data));

		// The notification is looked up under the id the service posts it with.
		Notification shown = shadowOf(notifications).getNotification(123);
		assertEquals("Double gems: Today only", shown.extras.getString(Notification.EXTRA_TITLE) + ": " + shown.extras.getString(Notification.EXTRA_TEXT));
		// A width of 48 shows that the picture was fetched from the IMG URL and decoded.
		assertEquals(48, ((Bitmap) shown.extras.getParcelable(Notification.EXTRA_PICTURE)).getWidth());
		// The notification's sound URI must resolve to readable content.
		assertNotNull(mApp.getContentResolver().openInputStream(shown.sound));
		// Receiving m7 is logged as a receive_push event with action open. The m6 open is counted
		// after this event has been written.
		waitFor(() -> analyticsLog(mApp).contains("\"name\":\"receive_push\",\"value\":0.0,\"params\":{\"action\":\"open\",\"id\":\"m7\"}"));
		// The assert's message is the whole log, shown on failure.
		assertEquals(analyticsLog(mApp), 1, opens(analyticsLog(mApp), "m6"));

		// The player opens it while the game runs: the game starts with the message and reports
		// the open once.
		Intent open = shadowOf(shown.contentIntent).getSavedIntent();
		Robolectric.buildActivity(MainActivity.class, open).setup();
		// Waits for the open to be logged, then requires exactly one, so the start does not report
		// it twice.
		waitFor(() -> opens(analyticsLog(mApp), "m7") > 0);
		assertEquals(analyticsLog(mApp), 1, opens(analyticsLog(mApp), "m7"));
	}
}
