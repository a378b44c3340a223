/* Stand-in for the LINE login SDK (Maven Central serves none, under com.linecorp:linesdk or
 * com.linecorp.linesdk:linesdk): a plain sign-in. Only a test signs an account in to the LINE app
 * (signIn). authorize is the LINE app's answer to the request that getLoginIntent builds: the
 * access token of the signed-in account (the one it already has, else a new one), or an error when
 * there is no account or no channel id.
 * verifyToken holds for the last token while its account stays signed in. */
package jp.line.sdk;

import android.content.Context;
import android.content.Intent;

import java.util.UUID;

public final class LineLogin {

	public static final String EXTRA_CHANNEL_ID = "jp.line.sdk.ChannelId";
	public static final String EXTRA_ACCESS_TOKEN = "jp.line.sdk.AccessToken";
	public static final String EXTRA_ERROR = "jp.line.sdk.Error";

	private static volatile String sAccount;
	private static volatile String sToken;
	private static volatile String sTokenAccount;

	private LineLogin() {}

	/** Test only: the account signed in to the LINE app (null: none). */
	public static void signIn(String aAccount) {
		sAccount = aAccount;
	}

	public static Intent getLoginIntent(Context aContext, String aChannelId) {
		return new Intent("jp.line.sdk.LOGIN").putExtra(EXTRA_CHANNEL_ID, aChannelId);
	}

	/** The result data the LINE app sends back for a login request. */
	public static Intent authorize(Intent aRequest) {
		String channelId = aRequest.getStringExtra(EXTRA_CHANNEL_ID);
		if (sAccount == null) {
			return new Intent().putExtra(EXTRA_ERROR, "No LINE account is signed in");
		}
		if (channelId == null || channelId.isEmpty()) {
			return new Intent().putExtra(EXTRA_ERROR, "Unknown channel");
		}
		if (!sAccount.equals(sTokenAccount)) {
			sTokenAccount = sAccount;
			sToken = UUID.randomUUID().toString();
		}
		return new Intent().putExtra(EXTRA_ACCESS_TOKEN, sToken);
	}

	/** The last access token handed out, or null. */
	public static String getCurrentToken() {
		return sToken;
	}

	public static boolean verifyToken(String aToken) {
		return aToken != null && aToken.equals(sToken) && sTokenAccount.equals(sAccount);
	}
}
