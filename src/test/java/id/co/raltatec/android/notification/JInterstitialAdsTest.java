package id.co.raltatec.android.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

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

	@Test
	public void pushSetUpAndAnInterstitialGoThroughValuePotionToTheListener() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

		JPushNotification.init(activity);
		// ValuePotion gets the manifest's sender id whole, prefix included.
		assertTrue(ValuePotion.sCalls.containsAll(Arrays.asList("init vpClientId0123", "initGCM id:123456789012")));

		final List<String> seen = new ArrayList<>();
		JInterstitialAds.getInstance(activity).setListener(new MInterstitialAdsListener() {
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
		}).openInterstitial("main_menu");

		assertEquals(Arrays.asList("opened main_menu", "closed main_menu"), seen);
	}
}
