/*
 * Wraps a Play Games PlayerStats, which may be null, and forwards each getter to it; when the
 * wrapped object is null, every getter returns the KUnset sentinel instead of throwing.
 */
package id.co.raltatec.android.gameservices;

import com.google.android.gms.games.stats.PlayerStats;

/**
 * The SDK's view of the Play Games player stats. A successful load may carry no stats; then every
 * value is KUnset.
 */
public class MgPlayerStats {

	/**
	 * Int getters return -1 and float getters return -1.0f, so callers can test either kind
	 * against KUnset.
	 */
	public static final int KUnset = -1;

	private final PlayerStats mStats;

	public MgPlayerStats(PlayerStats aStats) {
		mStats = aStats;
	}

	public float getAverageSessionLength() {
		// The wrapped stats are read on every call rather than copied, so the wrapper reflects
		// whatever the PlayerStats object reports at that moment.
		return (mStats == null) ? KUnset : mStats.getAverageSessionLength();
	}

	public float getChurnProbability() {
		return (mStats == null) ? KUnset : mStats.getChurnProbability();
	}

	public int getDaysSinceLastPlayed() {
		return (mStats == null) ? KUnset : mStats.getDaysSinceLastPlayed();
	}

	public float getHighSpenderProbability() {
		return (mStats == null) ? KUnset : mStats.getHighSpenderProbability();
	}

	public int getNumberOfPurchases() {
		return (mStats == null) ? KUnset : mStats.getNumberOfPurchases();
	}

	public int getNumberOfSessions() {
		return (mStats == null) ? KUnset : mStats.getNumberOfSessions();
	}

	public float getSessionPercentile() {
		return (mStats == null) ? KUnset : mStats.getSessionPercentile();
	}

	public float getSpendPercentile() {
		return (mStats == null) ? KUnset : mStats.getSpendPercentile();
	}

	public float getSpendProbability() {
		return (mStats == null) ? KUnset : mStats.getSpendProbability();
	}

	public float getTotalSpendNext28Days() {
		return (mStats == null) ? KUnset : mStats.getTotalSpendNext28Days();
	}
}
