// Stand-in for the Unity engine's UnityPlayer, which Unity brings at run time and no registry serves.
// It does not rebuild the engine: each message meant for the game is written as one line to Android's
// log under the tag "Unity", so that a run or a test can see what reached the game.
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer
{
	public static void UnitySendMessage(String gameObject, String method, String message)
	{
		Log.i("Unity", gameObject + "." + method + "(" + message + ")");
	}
}
