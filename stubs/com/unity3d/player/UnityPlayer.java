// Stand-in for Unity's com.unity3d.player.UnityPlayer, which only the Unity engine provides.
// It holds the current activity and logs each message meant for a Unity object, under the tag
// "Unity": no C# scripts run here, so the log is where a run or a test reads Unity's messages.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {

    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        Log.i("Unity", gameObject + "." + methodName + "(" + message + ")");
    }
}
