package id.co.raltatec.android.sdk.ui.listener;

import id.co.raltatec.android.gameservices.GooglePlayGameServicesExecutor;

/**
 * The game's name for the Play Games player stats callback.
 */
public interface PlayerStatsCallback extends GooglePlayGameServicesExecutor.CheckGPGSPlayerStatsCallback {
}
