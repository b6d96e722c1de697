package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the Unity engine's player, which a Unity build brings. A message to the game is
 * written to Android's log under the tag "Unity", as GameObject.method(message).
 */
public class UnityPlayer {

	public static Activity currentActivity;

	public static void UnitySendMessage(String gameObject, String method, String message) {
		// This only logs the message; Unity delivers it to that GameObject's method.
		Log.i("Unity", gameObject + "." + method + "(" + message + ")");
	}
}
