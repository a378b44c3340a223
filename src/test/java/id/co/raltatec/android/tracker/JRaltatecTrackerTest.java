/*
 * Exercises JRaltatecTracker's cycle of writing events to a file, then sending them, against a
 * local HttpServer endpoint. setUp starts the endpoint on a free port and builds a tracker that
 * writes log LOG and posts to it. The endpoint records each request's Analytics-Auth header and
 * gunzipped body, and can hold replies or refuse them. Tests log events, force a send, then check
 * the sent JSON and how many rotated page files remain. Two further tests check
 * JRotatingLogToFileWriter under concurrent writers, and JGzipHandler on its own.
 */
package id.co.raltatec.android.tracker;

import static id.co.raltatec.android.sdk.SdkTestHelper.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import id.co.raltatec.android.common.JGzipHandler;
import id.co.raltatec.android.common.NFileUtils;
import id.co.raltatec.android.file.JSequentialFileRotator;
import id.co.raltatec.android.file.JTimeBasedFileRotator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class JRaltatecTrackerTest {

	private static final String LOG = "mg_analytics_7";
	/**
	 * Matches rotated pages, which are the log name, a dot and digits, for example
	 * mg_analytics_7.3. The live log itself does not match.
	 */
	private static final String PAGES = LOG + "[\\.][0-9]+";

	private final Context mContext = RuntimeEnvironment.getApplication();
	/**
	 * Copy-on-write lists, because the server's threads add entries while the test thread reads
	 * them.
	 */
	private final List<String> mBodies = new CopyOnWriteArrayList<>();
	private final List<String> mAuths = new CopyOnWriteArrayList<>();
	/**
	 * The status the endpoint replies with. It is volatile because the server thread reads it.
	 */
	private volatile int mStatus = 200;
	/** While set, the endpoint holds each request until it is counted down. */
	private volatile CountDownLatch mHold;
	private HttpServer mServer;
	private JRaltatecTracker mTracker;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system pick a free port, which is read back below to build the URL.
		mServer = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		mServer.createContext("/v1/log/games", exchange -> {
			InputStream in = exchange.getRequestBody();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// The whole gzipped body is read before it is decompressed.
			in.transferTo(out);
			mAuths.add(exchange.getRequestHeaders().getFirst("Analytics-Auth"));
			mBodies.add(new String(JGzipHandler.Decompress(out.toByteArray()), StandardCharsets.UTF_8));
			try {
				// The hold comes after recording, so the test sees the body while the tracker's
				// send is still waiting for its reply.
				if (mHold != null) {
					mHold.await();
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			// -1 sends the status with no response body.
			exchange.sendResponseHeaders(mStatus, -1);
			exchange.close();
		});
		mServer.start();
		String url = "http://localhost:" + mServer.getAddress().getPort() + "/v1/log/games";
		// The tracker posts to this endpoint's own URL. 10240 and the time-based rotator decide
		// how its log is split into pages.
		mTracker = new JRaltatecTracker(mContext, LOG, new JJsonFormat(), 10240, new JTimeBasedFileRotator(mContext, 5), url);
	}

	@After
	public void tearDown() {
		// Releasing the latch lets a held handler finish, so stop(0) is not left with a blocked
		// exchange.
		if (mHold != null) {
			mHold.countDown();
		}
		mServer.stop(0);
	}

	private int pages() {
		// Counts the rotated pages in internal storage by their file names.
		return NFileUtils.FilterFiles(mContext, PAGES, null).length;
	}

	/** The names of the events in the body of send number aSend. */
	private String[] sentNames(int aSend) {
		// Each body is a JSON object whose events array holds objects with a name.
		JsonArray events = new JsonParser().parse(mBodies.get(aSend)).getAsJsonObject().getAsJsonArray("events");
		String[] names = new String[events.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = events.get(i).getAsJsonObject().get("name").getAsString();
		}
		return names;
	}

	private void logTwoEvents() {
		// The cast makes the map a Map<String, Object>, the type the tracker's log method takes.
		Map<String, Object> user = Collections.singletonMap("uid", (Object) 42L);
		mTracker.log("level_up", 3, Collections.singletonMap("level", (Object) "3"), user, null);
		mTracker.log("tutorial_complete", 0, null, user, null);
	}

	/** Runs the main looper (the file reads report there) until the send has completed. */
	private void sendAndWait() throws InterruptedException {
		// The auth value is set before the send and must come back unchanged as the Analytics-Auth
		// header.
		mTracker.setAuth("pid%3D7%3Bver%3D1.0");
		mTracker.forceSend(JRaltatecTracker.SESSION_RETURNING, true);
		long end = System.currentTimeMillis() + 10000;
		do {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		} while ((mBodies.isEmpty() || mTracker.getCurrentSessionId() != 0) && System.currentTimeMillis() < end);
		assertEquals(1, mBodies.size());
	}

	@Test
	public void eventsGoToTheFileThenTheirPagesAreSentAndDeleted() throws Exception {
		logTwoEvents();
		// The tracker's own thread writes them.
		String written = "";
		// Polls for about five seconds until the second event appears in the live log. Events are
		// written comma-separated, which is why "},{" is checked.
		for (int i = 0; i < 500 && !written.contains("tutorial_complete"); i++) {
			Thread.sleep(10);
			written = NFileUtils.IsExist(mContext, LOG) ? new String(NFileUtils.LoadByteArrayFromInternal(mContext, LOG), StandardCharsets.UTF_8) : "";
		}
		assertTrue(written, written.contains("\"name\":\"level_up\"") && written.contains("},{"));

		sendAndWait();

		JsonObject body = new JsonParser().parse(mBodies.get(0)).getAsJsonObject();
		JsonArray events = body.getAsJsonArray("events");
		assertEquals(2, events.size());
		assertEquals("level_up", events.get(0).getAsJsonObject().get("name").getAsString());
		assertEquals(3, events.get(0).getAsJsonObject().get("value").getAsInt());
		assertEquals(42, events.get(1).getAsJsonObject().getAsJsonObject("user").get("uid").getAsInt());
		// SESSION_RETURNING must show in the body as session_status 0.
		assertEquals(0, body.get("session_status").getAsInt());
		assertEquals("pid%3D7%3Bver%3D1.0", mAuths.get(0));
		// A successful send leaves no pages, and the live log is empty.
		assertEquals(0, pages());
		assertEquals(0, NFileUtils.GetFileSize(mContext, LOG));
	}

	@Test
	public void pagesStayForTheNextSendWhenTheServerRefuses() throws Exception {
		// A 500 reply makes the send fail, so the one page it was built from must remain.
		mStatus = 500;
		logTwoEvents();

		sendAndWait();

		assertEquals(1, pages());
	}

	@Test
	public void eventsLoggedDuringASendWaitForItAndGoOutOnceWithTheNextSend() throws Exception {
		// The latch holds the first reply, which keeps the first send open.
		mHold = new CountDownLatch(1);
		mTracker.log("first", 0, null, null, null);
		mTracker.forceSend(JRaltatecTracker.SESSION_RETURNING, false);
		waitFor(() -> mBodies.size() == 1);

		// The first send is still running: the next event and its send wait for its end.
		mTracker.log("second", 0, null, null, null);
		mTracker.forceSend(JRaltatecTracker.SESSION_RETURNING, false);
		// About half a second of polling shows the second send has not gone out while the first is
		// held.
		for (int i = 0; i < 25; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(1, mBodies.size());
		mHold.countDown();

		// After the release, each event must go out in its own send exactly once, and every page
		// must be gone.
		waitFor(() -> mBodies.size() == 2 && pages() == 0);
		assertArrayEquals(new String[] {"first"}, sentNames(0));
		assertArrayEquals(new String[] {"second"}, sentNames(1));
	}

	@Test
	public void flushDuringASendWaitsForItsEnd() throws Exception {
		mStatus = 500;
		mHold = new CountDownLatch(1);
		mTracker.log("first", 0, null, null, null);
		mTracker.forceSend(JRaltatecTracker.SESSION_RETURNING, false);
		waitFor(() -> mBodies.size() == 1);

		// flush returns while the refused send is still held, and the page is still there at that
		// point.
		mTracker.flush();
		assertEquals(1, pages());
		mHold.countDown();
		// The refused page stays for the send's end; then the flush deletes it.
		waitFor(() -> pages() == 0);
	}

	@Test
	public void writersOnSeveralThreadsKeepEveryEventInWholePages() throws Exception {
		// 512-byte pages and a sequential rotator allowing 1000 pages, so 800 short events spread
		// over many files.
		final JRotatingLogToFileWriter writer = new JRotatingLogToFileWriter(mContext, "threads_log", new JJsonFormat(), 512, new JSequentialFileRotator(mContext, 1000));
		final CountDownLatch start = new CountDownLatch(1);
		Thread[] threads = new Thread[8];
		for (int t = 0; t < threads.length; t++) {
			final String name = "thread" + t + "_";
			threads[t] = new Thread(() -> {
				try {
					start.await();
				} catch (InterruptedException e) {
					return;
				}
				for (int i = 0; i < 100; i++) {
					writer.log(name + i);
				}
			});
			threads[t].start();
		}
		start.countDown();
		for (Thread thread : threads) {
			thread.join();
		}

		int events = 0;
		// The pattern matches the live file and the rotated ones. Each page must parse as whole
		// JSON objects, which shows no event was split across pages or interleaved.
		for (File f : NFileUtils.FilterFiles(mContext, "threads_log([\\.][0-9]+)?", null)) {
			String page = new String(NFileUtils.LoadByteArrayFromInternal(mContext, f.getName()), StandardCharsets.UTF_8);
			for (JsonElement event : new JsonParser().parse("[" + page + "]").getAsJsonArray()) {
				assertTrue(page, event.isJsonObject());
				events++;
			}
		}
		// 8 threads times 100 events each.
		assertEquals(800, events);
	}

	@Test
	public void gzipOfALogRoundTripsAndACutOneReadsAsNothing() throws Exception {
		byte[] zipped = JGzipHandler.Compress("[{\"name\":\"level_up\"}]".getBytes(StandardCharsets.UTF_8));
		assertEquals("[{\"name\":\"level_up\"}]", new String(JGzipHandler.Decompress(zipped), StandardCharsets.UTF_8));
		// Cutting 12 bytes removes the 8-byte gzip trailer and some data, and Decompress must
		// return null rather than partial output.
		assertNull(JGzipHandler.Decompress(Arrays.copyOf(zipped, zipped.length - 12)));
	}
}
