/* Stand-in for the AIHelp (ELva) customer-support chat SDK (not served by any registry, and its
 * chat service is not on this machine). init throws on a missing app key, domain or app id (its
 * caller catches that as invalid init parameters) and otherwise reports itself initialized on the
 * main looper; each request to show a chat is logged, so a run or a test can see it. */
package com.ljoy.chatbot.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

public class ELvaChatServiceSdk {
	private static final String KTag = "ELvaChatServiceSdk";

	private static OnInitializationCallback sCallback = null;

	public interface OnInitializationCallback {
		void onInitialized();
	}

	public static void setOnInitializedCallback(OnInitializationCallback aCallback) {
		sCallback = aCallback;
	}

	public static void init(Activity aActivity, String aAppKey, String aDomain, String aAppId) {
		if (TextUtils.isEmpty(aAppKey) || TextUtils.isEmpty(aDomain) || TextUtils.isEmpty(aAppId)) {
			throw new IllegalArgumentException("app key, domain and app id are needed");
		}
		Log.d(KTag, "init " + aDomain + " app " + aAppId);
		final OnInitializationCallback callback = sCallback;
		if (callback != null) {
			new Handler(Looper.getMainLooper()).post(() -> callback.onInitialized());
		}
	}

	public static void setName(String aName) {
		Log.d(KTag, "setName " + aName);
	}

	public static void showElva(String aName, String aUserId, String aServerId, String aShowConversation) {
		Log.d(KTag, String.format("showElva %s, user %s, server %s, %s", aName, aUserId, aServerId, aShowConversation));
	}

	public static void showElvaOP(String aName, String aUserId, String aServerId, String aShowConversation) {
		Log.d(KTag, String.format("showElvaOP %s, user %s, server %s, %s", aName, aUserId, aServerId, aShowConversation));
	}

	public static void showConversation(String aName, String aServerId) {
		Log.d(KTag, String.format("showConversation %s, server %s", aName, aServerId));
	}
}
