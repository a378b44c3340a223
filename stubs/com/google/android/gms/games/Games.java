/* Stand-in for Google Play Games services (play-services-games is not served by Maven Central):
 * Games.API connects the real GoogleApiClient at once, through StandInClient. Each request is
 * recorded in REQUESTS ("unlock <id>", "increment <id> <steps>", "submitScore <id> <score>",
 * "signOut"), and Stats.loadPlayerStats gives the stats a test set with setPlayerStats: null when
 * none were set, a SIGN_IN_REQUIRED status when the client is not connected. */
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.stats.PlayerStats;
import com.google.android.gms.standin.StandInClient;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Games {

	public static final Api<GamesOptions> API = StandInClient.newApi("Games.API", () -> true);

	public static final Scope SCOPE_GAMES = new Scope("https://www.googleapis.com/auth/games");

	/** What the game asked of Play Games, oldest first. */
	public static final List<String> REQUESTS = new CopyOnWriteArrayList<>();

	private static volatile PlayerStats sPlayerStats;

	private Games() {}

	/** Test only: the stats Play Games holds for the player (null: none yet). */
	public static void setPlayerStats(PlayerStats aStats) {
		sPlayerStats = aStats;
	}

	public static final class GamesOptions implements Api.ApiOptions.Optional {
		private GamesOptions() {}

		public static Builder builder() {
			return new Builder();
		}

		public static final class Builder {
			public Builder setShowConnectingPopup(boolean aShow) {
				return this;
			}
		}
	}

	public static void signOut(GoogleApiClient aClient) {
		REQUESTS.add("signOut");
	}

	public static final class Achievements {
		private Achievements() {}

		/**
		 * Requests are recorded even when the client is not connected, where Play Games requires a
		 * connected client.
		 */
		public static void unlock(GoogleApiClient aClient, String aId) {
			REQUESTS.add("unlock " + aId);
		}

		public static void increment(GoogleApiClient aClient, String aId, int aSteps) {
			REQUESTS.add("increment " + aId + " " + aSteps);
		}

		public static Intent getAchievementsIntent(GoogleApiClient aClient) {
			return new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS");
		}
	}

	public static final class Leaderboards {
		private Leaderboards() {}

		public static void submitScore(GoogleApiClient aClient, String aId, long aScore) {
			REQUESTS.add("submitScore " + aId + " " + aScore);
		}

		public static Intent getLeaderboardIntent(GoogleApiClient aClient, String aId) {
			return new Intent("com.google.android.gms.games.VIEW_LEADERBOARD").putExtra("leaderboard_id", aId);
		}
	}

	/**
	 * The result is ready at once and aForceReload is ignored, where Play Games loads the stats
	 * from its service.
	 */
	public static final com.google.android.gms.games.stats.Stats Stats = (aClient, aForceReload) -> {
		final boolean connected = aClient.isConnected();
		final PlayerStats stats = connected ? sPlayerStats : null;
		return PendingResults.immediatePendingResult(new com.google.android.gms.games.stats.Stats.LoadPlayerStatsResult() {
			@Override
			public Status getStatus() {
				return connected ? Status.RESULT_SUCCESS : new Status(CommonStatusCodes.SIGN_IN_REQUIRED);
			}

			@Override
			public PlayerStats getPlayerStats() {
				return stats;
			}
		});
	};
}
