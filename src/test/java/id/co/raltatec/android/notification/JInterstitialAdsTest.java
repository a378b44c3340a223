/*
 * Checks that JPushNotification.init sets up ValuePotion only when the manifest metadata holds the
 * client id, and that JInterstitialAds reports to its listener through it: a failure while nothing
 * is set up, then opened and closed once it is. The same metadata Bundle is edited in place
 * between the two init calls, and the one ads instance, with its listener, is reused.
 */
package id.co.raltatec.android.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;

import com.valuepotion.sdk.ValuePotion;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JInterstitialAdsTest {

	private static final String KClientId = "id.co.raltatec.android.config.valuepotion.CLIENT_ID";

	@Test
	public void pushSetUpAndAnInterstitialGoThroughValuePotionToTheListener() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final List<String> seen = new ArrayList<>();

		// Without the client id in the manifest, the settings are refused and ValuePotion is not
		// set up, so no interstitial opens.
		Bundle settings = shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo.metaData;
		// The Bundle is the package's own metadata, so this removal and the later putString are
		// what each init call sees.
		settings.remove(KClientId);
		JPushNotification.init(activity);
		JInterstitialAds ads = JInterstitialAds.getInstance(activity).setListener(new MInterstitialAdsListener() {
			@Override
			public void onOpened(String placement) {
				seen.add("opened " + placement);
			}

			@Override
			public void onClosed(String placement) {
				seen.add("closed " + placement);
			}

			@Override
			public void onFailed(String placement, String errorMessage) {
				seen.add("failed " + placement);
			}
		});
		ads.openInterstitial("main_menu");
		// Only the failure is reported; nothing is opened first.
		assertEquals(Arrays.asList("failed main_menu"), seen);

		settings.putString(KClientId, "vpClientId0123");
		// Init runs again over the same activity, now with the client id present.
		JPushNotification.init(activity);
		// ValuePotion gets the manifest's sender id whole, prefix included.
		assertTrue(ValuePotion.sCalls.containsAll(Arrays.asList("init vpClientId0123", "initGCM id:123456789012")));
		seen.clear();
		ads.openInterstitial("main_menu");
		// Opened comes before closed, both for the placement passed in.
		assertEquals(Arrays.asList("opened main_menu", "closed main_menu"), seen);
	}
}
