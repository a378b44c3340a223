/* Stand-in for the Unity engine's activity (Unity is not served by any registry): a plain
 * Activity that makes itself UnityPlayer.currentActivity. */
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {

	/**
	 * Shows no player view, unlike Unity's activity.
	 */
	@Override
	protected void onCreate(Bundle aSavedInstanceState) {
		super.onCreate(aSavedInstanceState);
		UnityPlayer.currentActivity = this;
	}
}
