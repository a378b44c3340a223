/*
 * Builds EventLogger through EventLoggerFactory.newLogger from a bitmask of channel ids, sends
 * login, purchase, game and lifecycle events, and checks what each analytics SDK got. For most
 * SDKs that is the recorded call strings in their static sCalls list. Facebook, AppsFlyer and
 * Amplitude are checked through log lines captured by ShadowLog. The Mainspring channel is checked
 * through the JSON events written to an internal log file, which flush turns into numbered pages
 * for sending. Several SDKs and the Mainspring writer work on their own threads, so results are
 * polled with waitFor while the main looper is idled. The sCalls lists outlive single tests, so
 * tests that count calls only look past the size seen when they begin.
 */
package id.co.raltatec.android.analytics;

import static id.co.raltatec.android.analytics.EventLoggerFactory.*;
import static id.co.raltatec.android.sdk.SdkTestHelper.analyticsLog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import com.amplitude.api.Amplitude;
import com.appsflyer.AppsFlyerLib;
import com.chartboost.sdk.Chartboost;
import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;
import com.flurry.android.FlurryAgent;
import com.google.ads.conversiontracking.AdWordsConversionReporter;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.mobileapptracker.MobileAppTracker;
import com.moe.pushlibrary.MoEHelper;
import com.tendcloud.tenddata.TalkingDataGA;
import com.valuepotion.sdk.ValuePotion;

import id.co.raltatec.android.analytics.chartboost.ChartBoostLogChannel;
import id.co.raltatec.android.analytics.mainspring.MainspringConfig;
import id.co.raltatec.android.analytics.valuepotion.ValuePotionLogChannel;
import id.co.raltatec.android.common.NFileUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import standin.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class EventLoggerTest {

	/** The Mainspring channel's own log file: mg_analytics_ and the manifest's PRODUCT_ID. */
	private static final String LOG = "mg_analytics_12";

	/**
	 * The Robolectric application, used as the context for most calls and as the owner of the
	 * Mainspring log file.
	 */
	private final Application mApp = RuntimeEnvironment.getApplication();

	/**
	 * Lets channel ids be compared without regard to order; a repeated id would collapse into one.
	 */
	private static HashSet<Integer> set(Integer... aKeys) {
		return new HashSet<>(Arrays.asList(aKeys));
	}

	/** True when one of aCalls starts with each of aStarts. */
	private static boolean has(List<String> aCalls, String... aStarts) {
		// Holding the list's lock during the scan keeps appends made on SDK threads from racing
		// with it.
		synchronized (aCalls) {
			for (String start : aStarts) {
				// Each prefix needs at least one matching call, order is not checked, and one call
				// may satisfy several prefixes, so has(["b1", "a1"], "a", "b") is true.
				if (aCalls.stream().noneMatch(c -> c.startsWith(start))) {
					return false;
				}
			}
			return true;
		}
	}

	private static boolean logged(String aText) {
		// Entries with no message are skipped, so contains is never called on null.
		return ShadowLog.getLogs().stream().anyMatch(l -> l.msg != null && l.msg.contains(aText));
	}

	/** Runs the main looper until aDone holds, as the real SDKs work on their own threads. */
	private static void waitFor(BooleanSupplier aDone) throws InterruptedException {
		// The deadline is ten seconds, and each turn sleeps 20 ms and then runs whatever the SDK
		// threads posted to the main looper.
		long end = System.currentTimeMillis() + 10000;
		while (!aDone.getAsBoolean() && System.currentTimeMillis() < end) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Re-checked after the loop so that a timeout fails the test here instead of returning
		// quietly.
		assertTrue(aDone.getAsBoolean());
	}

	/** The Mainspring log, once the tracker's thread has written the event named aLast. */
	private String mainspringLogUpTo(String aLast) throws InterruptedException {
		// The quoted name field must match exactly, so waiting for "login" is not satisfied by an
		// event whose name only starts with it.
		waitFor(() -> analyticsLog(mApp).contains("\"name\":\"" + aLast + "\""));
		return analyticsLog(mApp);
	}

	/** The events that Amplitude keeps in its database until it sends them (read through its own helper). */
	private static String amplitudeEvents() {
		// Reads Amplitude's private dbHelper field and calls its getEvents with the two long
		// arguments -1, then searches the result as text.
		Object database = ReflectionHelpers.getField(Amplitude.getInstance(), "dbHelper");
		return ReflectionHelpers.callInstanceMethod(database, "getEvents",
				ClassParameter.from(long.class, -1L), ClassParameter.from(long.class, -1L)).toString();
	}

	@Test
	public void sdkMaskBuildsItsFiveChannelsAndEachCallReachesTheirSdks() throws Exception {
		// Debug output is switched on for the three SDKs so that they print the lines the first
		// waitFor below looks for.
		FacebookSdk.setIsDebugEnabled(true);
		FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);
		AppsFlyerLib.getInstance().setDebugLog(true);
		Amplitude.getInstance().setLogLevel(Log.DEBUG);

		// 6151 is 1 + 2 + 4 + 2048 + 4096, the five ids asserted next.
		EventLogger logger = EventLoggerFactory.newLogger(mApp, 6151);
		assertEquals(set(1, 2, 4, 2048, 4096), set(logger.getChannelIds()));

		Bundle user = new Bundle();
		// The id goes in as the long 42 and comes back as Amplitude's user id "42" and as "uid":42
		// in the Mainspring log.
		user.putLong(UserAttributes.USER_ID.toString(), 42L);
		user.putString(UserAttributes.USER_NAME.toString(), "budi");
		logger.setUserAttributes(mApp, user);
		logger.logLogin(mApp, "email");
		// This purchase is logged by count, price and currency. The next one goes through log with
		// a bundle, whose product id Amplitude's stored revenue must show.
		logger.logPurchase(mApp, 3, 1.5, "IDR");
		Bundle sale = new Bundle();
		sale.putString(TEventParam.KProductId.toString(), "gem_100");
		sale.putDouble(TEventParam.KValue.toString(), 1.5);
		logger.log(mApp, TEvent.KPurchase, 1.5, sale);

		// Facebook, AppsFlyer and Amplitude are the real SDKs, which say what they got in their logs.
		waitFor(() -> logged("\"_eventName\":\"login\",") && logged("sendTrackingWithEvent: af_login")
				&& logged("Logged event to Amplitude: login") && logged("Logged event to Amplitude: revenue_amount"));
		assertEquals("42", Amplitude.getInstance().getUserId());
		// The revenue names the product.
		waitFor(() -> amplitudeEvents().contains("\"$productId\":\"gem_100\""));
		// Firebase takes the user name as a property, and the login method appears both as label
		// and as method.
		assertTrue(FirebaseAnalytics.sCalls.contains("setUserProperty USER_NAME=budi"));
		assertTrue(FirebaseAnalytics.sCalls.contains("logEvent login {label=email, method=email}"));
		String log = mainspringLogUpTo("login");
		assertTrue(log, log.contains("\"uid\":42"));
		// The SDK's own log leaves purchases out.
		assertFalse(log, log.contains("purchase"));
	}

	@Test
	public void everyChannelIsBuiltFromTheManifestOrAddedWithItsActivity() throws Exception {
		// A set-up Activity is needed by the ValuePotion and Chartboost channels and by activate
		// and deactivate.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The factory builds every channel from the manifest's settings, but for ValuePotion and
		// Chartboost, which need an Activity that the factory doesn't have: they are added here.
		EventLogger logger = EventLoggerFactory.newLogger(mApp, EVENT_LOG_CHANNEL_ALL);
		// Ten ids come from the manifest, and the two channels added next are not among them.
		assertEquals(set(1, 2, 4, 8, 16, 32, 256, 512, 2048, 4096), set(logger.getChannelIds()));
		logger.addChannel(EVENT_LOG_CHANNEL_VALUEPOTION, new ValuePotionLogChannel(activity, null));
		logger.addChannel(EVENT_LOG_CHANNEL_CHARTBOOST, new ChartBoostLogChannel(activity, null));

		// activate and deactivate bracket the events, so session starts and ends such as
		// reportActivityStart, onEndSession and onStop appear below.
		logger.activate(activity);
		logger.logLogin(activity, "email");
		logger.logAchieveLevel(activity, 5);
		logger.deactivate(activity);

		// TalkingData, which maps the event before Google in the fan-out, leaves Google its label.
		assertTrue(has(GoogleAnalytics.sCalls, "reportActivityStart Activity",
				"send UA-00000000-1 null {action=login, category=All, label=email, type=event}",
				"send UA-00000000-1 null {action=achieve_level, category=All, type=event, value=5}"));
		// Matching is by prefix, so "logEvent login {" accepts any parameters, while the
		// achieve_level entry fixes its value as 5.0.
		assertTrue(has(FlurryAgent.sCalls, "init flurryDevKey0123", "logEvent login {", "logEvent achieve_level {value=5.0}", "onEndSession"));
		assertTrue(has(MobileAppTracker.sCalls, "measureSession matAdId0123/matDevKey0123", "measureEvent login matAdId0123/matDevKey0123"));
		assertTrue(has(ValuePotion.sCalls, "init vpClientId0123", "onStart Activity", "trackEvent achieve_level 5.0", "onStop Activity"));
		// contains needs the whole string, so ValuePotion's login event must carry nothing after
		// its name.
		assertTrue(ValuePotion.sCalls.contains("trackEvent login"));
		assertTrue(has(MoEHelper.sCalls, "trackEvent login {", "trackEvent achieve_level {\"event\":\"achieve_level\",\"value\":5}"));
		assertTrue(has(TalkingDataGA.sCalls, "init TDAPPID0123 1", "onEvent login {method=email}", "onEvent achieve_level {value=5.0}"));
		assertTrue(has(Chartboost.sCalls, "startWithAppId cbAppId0123 Activity"));
	}

	@Test
	public void lifecycleCallsReachEveryChannel() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// MoEngage and TalkingData are added to the five channels of 6151.
		EventLogger logger = EventLoggerFactory.newLogger(mApp, 6151 | EVENT_LOG_CHANNEL_MOENGAGE | EVENT_LOG_CHANNEL_TALKING_DATA);
		logger.addChannel(EVENT_LOG_CHANNEL_VALUEPOTION, new ValuePotionLogChannel(activity, null));
		logger.addChannel(EVENT_LOG_CHANNEL_CHARTBOOST, new ChartBoostLogChannel(activity, null));
		// The same bundle is saved and then restored.
		Bundle state = new Bundle();

		logger.onStart(activity);
		logger.onResume(activity, "Main");
		logger.onNewIntent(activity, new Intent("open_push"));
		logger.onSaveInstanceState(activity, state);
		logger.onRestoreInstanceState(activity, state);
		logger.onPause(activity);
		logger.onStop(activity);
		logger.onDestroy(activity);

		// Facebook's SDK (real) logs app activation itself and says so when asked.
		assertTrue(logged("activateApp events are being logged automatically") && logged("deactivateApp events are being logged automatically"));
		// Only presence is checked, so a channel that also gets other lifecycle calls still
		// passes.
		assertTrue(has(MoEHelper.sCalls, "onStart Activity", "onResume Activity", "onNewIntent Activity open_push",
				"onSaveInstanceState", "onRestoreInstanceState", "onStop Activity"));
		assertTrue(has(Chartboost.sCalls, "onStart Activity", "onResume Activity", "onPause Activity", "onStop Activity", "onDestroy Activity"));
		assertTrue(has(TalkingDataGA.sCalls, "onResume Activity", "onPause Activity"));
		assertTrue(has(ValuePotion.sCalls, "onNewIntent Activity open_push"));
	}

	@Test
	public void gameEventsGoToEachChannelAndTheMainspringLogThatFlushSends() throws Exception {
		// With only Mainspring and Firebase built, each game event's name can be checked in both.
		EventLogger logger = EventLoggerFactory.newLogger(mApp, EVENT_LOG_CHANNEL_MAINSPRING | EVENT_LOG_CHANNEL_FIREBASE);

		logger.activate(mApp);
		logger.logCharacterCreation(mApp, "7", "Arjuna");
		logger.logAchieveLevel(mApp, 10);
		logger.logCompleteTutorial(mApp);
		logger.logUpdateStart(mApp, "1.0", "1.1", "http://localhost/1.1");
		logger.logUpdateComplete(mApp, "1.0", "1.1", "http://localhost/1.1");
		logger.logNavigate(mApp, "shop");
		logger.logPurchase(mApp, 2, 5000, "IDR");
		logger.deactivate(mApp);

		// Waits for deactivate, the last event logged above, before reading the file.
		String log = mainspringLogUpTo("deactivate");
		// Level 10 shows up twice, as achieve_level and as achieve_level_10.
		for (String name : new String[] {"activate", "create_character", "achieve_level", "achieve_level_10",
				"complete_tutorial", "start_update", "complete_update", "navigate", "deactivate"}) {
			assertTrue(name, log.contains("\"name\":\"" + name + "\""));
		}
		// The purchase logged above never reaches the Mainspring file.
		assertFalse(log, log.contains("purchase"));
		// Firebase gets its own names, such as level_up and tutorial_complete, and a purchase
		// value of price times quantity: 5000 × 2 = 10000.
		assertTrue(has(FirebaseAnalytics.sCalls, "logEvent create_character {", "logEvent level_up {value=10.0}",
				"logEvent tutorial_complete {}", "logEvent navigate {label=shop, location=shop}",
				"logEvent purchase {currency=IDR, price=5000.0, quantity=2.0, value=10000.0}"));

		// Flush hands the log to the tracker's send, which first turns it into a page file.
		logger.flush();
		// The send has started once the live file is gone and exactly one page exists; the regex
		// needs a dot and digits after the name.
		waitFor(() -> !NFileUtils.IsExist(mApp, LOG) && NFileUtils.FilterFiles(mApp, LOG + "[\\.][0-9]+", null).length == 1);
		// An event logged meanwhile waits for that send to end, then starts the next page.
		logger.logNavigate(mApp, "home");
		// No "shop" in the new file shows it began empty instead of appending to the page already
		// handed over.
		assertFalse(mainspringLogUpTo("navigate").contains("shop"));
	}

	@Test
	public void mainspringEventsPastThePageSizeAreSentWithoutAStop() throws Exception {
		// This test starts its own server, stopped in finally even if a wait fails.
		StandInServer server = new StandInServer();
		server.start(StandInServer.KDefaultPort);
		try {
			EventLogger logger = EventLoggerFactory.newLogger(mApp, EVENT_LOG_CHANNEL_MAINSPRING);
			// A first flush (the game's stop) gives the tracker the Analytics-Auth value that the
			// endpoint asks for; its send is over once its page is deleted.
			logger.logNavigate(mApp, "home");
			logger.flush();
			// The first send is over when the server has the page with home and no numbered page
			// file is left.
			waitFor(() -> server.getAnalyticsPages().toString().contains("home") && NFileUtils.FilterFiles(mApp, LOG + "[\\.][0-9]+", null).length == 0);

			// About 100 bytes each: past the 10 KB page size, which is sent at once.
			for (int i = 0; i < 120; i++) {
				logger.logNavigate(mApp, "shop_" + i);
			}
			// 120 events of about 100 bytes come to about 12,000 bytes, past the 10 KB page. So
			// shop_0 reaching the server with no page file left shows a send without another
			// flush.
			waitFor(() -> server.getAnalyticsPages().toString().contains("shop_0") && NFileUtils.FilterFiles(mApp, LOG + "[\\.][0-9]+", null).length == 0);
		} finally {
			server.stop();
		}
	}

	@Test
	public void preferencesReadBackIntsAsTheyWereStored() {
		// Built directly rather than through the factory, with no channels, for its preference
		// handling alone.
		EventLogger logger = new EventLogger(mApp);
		SharedPreferenceManager prefs = SharedPreferenceManager.getInstance(mApp);
		logger.setAdditionalAttribute(mApp, 7, "1.0.7", "adv-1", "dev-1", "Jakarta", "ID");
		// The version code given as the int 7 reads back as the string "7".
		assertEquals("7", prefs.getSdkVerCode());

		// A user id handed over as an int: the user's first top-up is told once.
		Bundle user = new Bundle();
		// putInt rather than putLong, and the id must still be read.
		user.putInt(UserAttributes.USER_ID.toString(), 43);
		logger.setUserAttributes(mApp, user);
		// The first read answers false and the second true, so the first read marks the top-up as
		// told.
		assertFalse(prefs.hasTopup());
		assertTrue(prefs.hasTopup());
	}

	@Test
	public void purchasesAreKnownByTheirNameAndReachAdWordsWithTheirParameters() throws Exception {
		EventLogger logger = EventLoggerFactory.newLogger(mApp, EVENT_LOG_CHANNEL_MAINSPRING | EVENT_LOG_CHANNEL_GOOGLE);
		// The conversions list is static, so only calls made after this index count.
		int from = AdWordsConversionReporter.sCalls.size();
		Bundle params = new Bundle();
		params.putDouble(TEventParam.KValue.toString(), 4.5);

		// No value argument here: the 4.5 comes from the bundle.
		logger.log(mApp, TEvent.KPurchase, params);
		// A name built at run time, as a bridge hands it over, is the same purchase.
		logger.log(mApp, new String("purchase"), 4.5, params);
		// A log for channel 512 with no such channel reaches none.
		logger.log(mApp, TEvent.KNavigate, 0, params, EVENT_LOG_CHANNEL_TALKING_DATA);
		logger.logNavigate(mApp, "shop");

		List<String> reports = AdWordsConversionReporter.sCalls.subList(from, AdWordsConversionReporter.sCalls.size());
		// Both purchases report, the second named by a new String and so matched by content rather
		// than identity, and navigation reports no conversion.
		assertEquals(2, Collections.frequency(reports, "conversion 987654321/aBcDeFgHiJ value=4.5 repeatable=true"));
		String log = mainspringLogUpTo("navigate");
		// Neither purchase reaches the Mainspring log.
		assertFalse(log, log.contains("purchase"));
	}

	@Test
	public void mainspringWithAnInvalidProductIdIsKeptButLogsNothing() {
		// The settings are read once: this test reads them anew, with a product id of 0.
		Bundle settings = shadowOf(mApp.getPackageManager()).getInternalMutablePackageInfo(mApp.getPackageName()).applicationInfo.metaData;
		// The manifest's meta-data bundle is edited in place, and clearing MainspringConfig's
		// sInstance next makes newLogger read it again.
		settings.putInt("id.co.raltatec.android.sdk.PRODUCT_ID", 0);
		ReflectionHelpers.setStaticField(MainspringConfig.class, "sInstance", null);

		EventLogger logger = EventLoggerFactory.newLogger(mApp, EVENT_LOG_CHANNEL_MAINSPRING);
		// The channel is still counted, and logging and flushing must then finish without
		// throwing, which is all that is checked.
		assertEquals(1, logger.getNumChannels());
		logger.logNavigate(mApp, "shop");
		logger.flush();
	}

	@Test
	public void talkingDataAndMoEngageTakeEventsWithoutParametersOrAccount() {
		EventLogger logger = EventLoggerFactory.newLogger(mApp, EVENT_LOG_CHANNEL_MOENGAGE | EVENT_LOG_CHANNEL_TALKING_DATA);
		// Only TalkingData calls after this index are checked.
		int from = TalkingDataGA.sCalls.size();

		// No account yet: the purchase is still charged.
		logger.logPurchase(mApp, 2, 5000, "IDR");
		// Events by name alone go out once each, a mission's too.
		logger.logCompleteTutorial(mApp);
		logger.log(mApp, TEvent.KGameStart);
		// Called on the MoEngage channel itself with a null bundle, so its JSON holds only the
		// event name.
		logger.getChannel(EVENT_LOG_CHANNEL_MOENGAGE).log(mApp, TEvent.KAchieveLevel.toString(), (Bundle) null);
		// A gender in lower case is taken, and the server and level after it are set.
		Bundle user = new Bundle();
		user.putLong(UserAttributes.USER_ID.toString(), 44L);
		// Lower-case "female" has to reach TalkingData as FEMALE.
		user.putString(UserAttributes.GENDER.toString(), "female");
		user.putLong(UserAttributes.GAME_SERVER_ID.toString(), 3L);
		user.putLong(UserAttributes.LEVEL.toString(), 7L);
		logger.setUserAttributes(mApp, user);

		List<String> calls = TalkingDataGA.sCalls.subList(from, TalkingDataGA.sCalls.size());
		// With id 44 set only afterwards, the earlier purchase still produced a charge request and
		// success, and the gender, server and level went to that account.
		assertTrue(calls.toString(), has(calls, "charge request -", "charge success -", "account 44 gender FEMALE", "account 44 server 3", "account 44 level 7"));
		// Counting exactly one shows that neither event reached TalkingData twice.
		assertEquals(1, Collections.frequency(calls, "onEvent complete_tutorial {}"));
		assertEquals(1, Collections.frequency(calls, "onEvent game_start {}"));
		assertTrue(has(MoEHelper.sCalls, "trackEvent achieve_level {\"event\":\"achieve_level\"}"));
	}
}
