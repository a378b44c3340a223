/* Stand-in for Google Play Games services (not served by Maven Central): the player stats API that
 * Games.Stats answers. */
package com.google.android.gms.games.stats;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;

public interface Stats {

	PendingResult<LoadPlayerStatsResult> loadPlayerStats(GoogleApiClient aClient, boolean aForceReload);

	interface LoadPlayerStatsResult extends Result {
		PlayerStats getPlayerStats();
	}
}
