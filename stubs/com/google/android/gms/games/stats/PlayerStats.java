/* Stand-in for Google Play Games services (not served by Maven Central): one player's stats, as a
 * test gives them to Games.setPlayerStats. */
package com.google.android.gms.games.stats;

public class PlayerStats {

	private final float mAverageSessionLength;
	private final float mChurnProbability;
	private final int mDaysSinceLastPlayed;
	private final float mHighSpenderProbability;
	private final int mNumberOfPurchases;
	private final int mNumberOfSessions;
	private final float mSessionPercentile;
	private final float mSpendPercentile;
	private final float mSpendProbability;
	private final float mTotalSpendNext28Days;

	/**
	 * A public constructor is found only in this stub; in Google Play Games services PlayerStats
	 * is an interface, and its values come from the service, not from a caller.
	 */
	public PlayerStats(float aAverageSessionLength, float aChurnProbability, int aDaysSinceLastPlayed,
			float aHighSpenderProbability, int aNumberOfPurchases, int aNumberOfSessions, float aSessionPercentile,
			float aSpendPercentile, float aSpendProbability, float aTotalSpendNext28Days) {
		mAverageSessionLength = aAverageSessionLength;
		mChurnProbability = aChurnProbability;
		mDaysSinceLastPlayed = aDaysSinceLastPlayed;
		mHighSpenderProbability = aHighSpenderProbability;
		mNumberOfPurchases = aNumberOfPurchases;
		mNumberOfSessions = aNumberOfSessions;
		mSessionPercentile = aSessionPercentile;
		mSpendPercentile = aSpendPercentile;
		mSpendProbability = aSpendProbability;
		mTotalSpendNext28Days = aTotalSpendNext28Days;
	}

	public float getAverageSessionLength() {
		return mAverageSessionLength;
	}

	public float getChurnProbability() {
		return mChurnProbability;
	}

	public int getDaysSinceLastPlayed() {
		return mDaysSinceLastPlayed;
	}

	public float getHighSpenderProbability() {
		return mHighSpenderProbability;
	}

	public int getNumberOfPurchases() {
		return mNumberOfPurchases;
	}

	public int getNumberOfSessions() {
		return mNumberOfSessions;
	}

	public float getSessionPercentile() {
		return mSessionPercentile;
	}

	public float getSpendPercentile() {
		return mSpendPercentile;
	}

	public float getSpendProbability() {
		return mSpendProbability;
	}

	public float getTotalSpendNext28Days() {
		return mTotalSpendNext28Days;
	}
}
