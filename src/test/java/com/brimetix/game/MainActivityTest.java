package com.brimetix.game;

import static id.co.raltatec.android.sdk.SdkTestHelper.click;
import static id.co.raltatec.android.sdk.SdkTestHelper.dialog;
import static id.co.raltatec.android.sdk.SdkTestHelper.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.DialogFragment;

import com.unity3d.player.UnityPlayer;

import id.co.raltatec.android.common.NFileUtils;
import id.co.raltatec.android.sdk.RaltatecAndroidSdk;
import id.co.raltatec.android.sdk.common.SdkUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void startSetsUpTheSdkAndOffersARetryWhenTheServerCannotBeReached() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

		assertSame(activity, UnityPlayer.currentActivity);
		assertSame(activity, RaltatecAndroidSdk.getInstance(activity).getContext());
		// The analytics channels of mask 6151 are up: Mainspring logged the activation, and its
		// auth value (which every API request carries) exists.
		assertTrue(new String(NFileUtils.LoadByteArrayFromInternal(activity, "mg_analytics_12")).contains("\"name\":\"activate\""));
		assertNotNull(RaltatecAndroidSdk.getEvents().getAnalyticsAuthHeader());
		assertNotNull(activity.getFragmentManager().findFragmentByTag("StaticLoadingDialogFragment"));

		DialogFragment retry = dialog(activity, "StatusDialogFragment");
		assertEquals(activity.getString(SdkUtils.lblConnectionProblem), text(retry, "txtLabel"));
		click(retry, "btnOk");

		assertNotSame(retry, dialog(activity, "StatusDialogFragment"));
	}
}
