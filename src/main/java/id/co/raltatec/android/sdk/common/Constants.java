/*
 * Holds shared SDK enums; UIType has a single value, LoginUI.
 */
package id.co.raltatec.android.sdk.common;

public class Constants {

	/**
	 * The SDK screens whose readiness is told to the game through MgUIListener.
	 */
	public enum UIType {
		LoginUI
	}
}
