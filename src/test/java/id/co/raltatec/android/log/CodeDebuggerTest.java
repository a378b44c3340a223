/*
 * Checks that CodeDebugger writes each event to the log under its tag as a single message while
 * LogConfig reports debug, in both the flat-map form and the form with a user map and a list of
 * item maps.
 */
package id.co.raltatec.android.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import id.co.raltatec.android.common.NLog;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class CodeDebuggerTest {

	@Test
	public void logsEachEventWithItsValuesWhileTheManifestSaysDebug() {
		Context app = RuntimeEnvironment.getApplication();
		assertTrue(LogConfig.getInstance(app).getDebugState());
		NLog.turnLogOn();
		CodeDebugger debugger = new CodeDebugger(app, "Game");

		Map<String, String> params = new LinkedHashMap<>();
		params.put("sku", "gems_60");
		// A null key is dropped from the message, while a null value is printed as "null".
		params.put(null, "left out");
		params.put("note", null);
		debugger.log("buy", 2.5, params);
		Map<String, Object> item = Collections.singletonMap("id", "g1");
		debugger.log("purchase", 15000, Collections.emptyMap(), Collections.singletonMap("uid", 7L), List.of(item, item));

		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Game");
		// The event and value come first, then each entry as "key : value" followed by a newline,
		// each led by a tab.
		assertEquals("buy : 2.5\tsku : gems_60\n\tnote : null\n", logs.get(0).msg);
		// The value prints as 15000.0, a double; the empty map adds nothing, and "user: " and
		// "item: " lead the user map and each listed item.
		assertEquals("purchase : 15000.0user: \tuid : 7\nitem: \tid : g1\nitem: \tid : g1\n", logs.get(1).msg);
	}
}
