package id.co.raltatec.android.sdk.service;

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

import com.brimetix.game.MainActivity;
import com.google.firebase.messaging.RemoteMessage;

import id.co.raltatec.android.common.NFileUtils;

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

	/** The SDK's own analytics log (Mainspring channel, PRODUCT_ID 12). */
	private String analytics() {
		return new String(NFileUtils.LoadByteArrayFromInternal(mApp, "mg_analytics_12"));
	}

	@Test
	public void aMessageShowsItsNotificationAndOpeningItReportsTheOpen() throws Exception {
		mServer.start(StandInServer.KDefaultPort);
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

		Notification shown = shadowOf(notifications).getNotification(123);
		assertEquals("Double gems: Today only", shown.extras.getString(Notification.EXTRA_TITLE) + ": " + shown.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(48, ((Bitmap) shown.extras.getParcelable(Notification.EXTRA_PICTURE)).getWidth());
		assertNotNull(mApp.getContentResolver().openInputStream(shown.sound));
		assertTrue(analytics(), analytics().contains("\"name\":\"receive_push\",\"value\":0.0,\"params\":{\"action\":\"open\",\"id\":\"m7\"}"));

		// The player opens it: the game starts with the message and reports the open once.
		Intent open = shadowOf(shown.contentIntent).getSavedIntent();
		Robolectric.buildActivity(MainActivity.class, open).setup();
		String[] opens = analytics().split("\"name\":\"open_push\"");
		assertEquals(analytics(), 2, opens.length);
		assertTrue(opens[1], opens[1].contains("\"id\":\"m7\""));
	}
}
