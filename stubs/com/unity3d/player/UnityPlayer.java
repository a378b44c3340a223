/* Stand-in for the Unity engine's player (Unity is not served by any registry): the current
 * activity, and UnitySendMessage, which logs each message the game would receive and keeps it in
 * MESSAGES so that a test or a run can see it. */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UnityPlayer {

	public static Activity currentActivity;

	/** Each message as {game object, method, message}, oldest first. */
	public static final List<String[]> MESSAGES = new CopyOnWriteArrayList<>();

	/**
	 * No game object receives the message, unlike in Unity, which calls that method on that game
	 * object.
	 */
	public static void UnitySendMessage(String aGameObject, String aMethod, String aMessage) {
		Log.i("Unity", aGameObject + "." + aMethod + "(" + aMessage + ")");
		MESSAGES.add(new String[] { aGameObject, aMethod, aMessage });
	}
}
