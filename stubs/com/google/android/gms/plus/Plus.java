/* Stand-in for Google+ sign-in (play-services-plus is not served by Maven Central): Plus.API
 * connects the real GoogleApiClient, through StandInClient, only while a Google account is signed
 * in, and only a test signs one in (signIn); without one the connection fails with
 * SIGN_IN_REQUIRED. The people and account calls answer for that account; clearDefaultAccount
 * forgets it. */
package com.google.android.gms.plus;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.plus.model.people.Person;
import com.google.android.gms.standin.StandInClient;

public final class Plus {

	private static volatile String sAccountName;
	private static volatile String sDisplayName;

	public static final Api<PlusOptions> API = StandInClient.newApi("Plus.API", () -> sAccountName != null);

	public static final Scope SCOPE_PLUS_LOGIN = new Scope("https://www.googleapis.com/auth/plus.login");

	private Plus() {}

	/** Test only: the Google account signed in on this device (null: none). */
	public static void signIn(String aAccountName, String aDisplayName) {
		sAccountName = aAccountName;
		sDisplayName = aDisplayName;
	}

	public static final class PlusOptions implements Api.ApiOptions.Optional {
		private PlusOptions() {}

		public static Builder builder() {
			return new Builder();
		}

		public static final class Builder {
			public PlusOptions build() {
				return new PlusOptions();
			}
		}
	}

	public static final class PeopleApi {
		private PeopleApi() {}

		public static Person getCurrentPerson(GoogleApiClient aClient) {
			final String name = sDisplayName;
			return (aClient.isConnected() && sAccountName != null) ? () -> name : null;
		}
	}

	public static final class AccountApi {
		private AccountApi() {}

		public static String getAccountName(GoogleApiClient aClient) {
			return aClient.isConnected() ? sAccountName : null;
		}

		public static void clearDefaultAccount(GoogleApiClient aClient) {
			// aClient is ignored and stays connected. The real call clears the account in Play
			// services, so the next connect offers an account picker. Here that connect fails with
			// SIGN_IN_REQUIRED until signIn is called again.
			signIn(null, null);
		}
	}
}
