package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.widget.FrameLayout;

/**
 * Stand-in for the Unity engine's player view, which is not served. It is a plain FrameLayout;
 * the engine's rendering is not rebuilt. Messages to the game's objects are written to the
 * Android log under the tag "Unity", where a run or a test reads them.
 */
public class UnityPlayer extends FrameLayout {
    /** The activity that hosts the player; the plug-ins read it by reflection. */
    public static Activity currentActivity;

    public UnityPlayer(Context context) {
        super(context);
        if (context instanceof Activity) {
            currentActivity = (Activity) context;
        }
    }

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", "UnitySendMessage(" + gameObject + ", " + method + ", " + message + ")");
    }
}
