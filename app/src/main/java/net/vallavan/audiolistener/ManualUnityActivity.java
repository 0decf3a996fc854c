/*
 * A Unity native activity that publishes its player instance in a static field so other code can
 * reach it.
 */
package net.vallavan.audiolistener;

import android.os.Bundle;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerNativeActivity;

public class ManualUnityActivity extends UnityPlayerNativeActivity
{
    public static UnityPlayer unityPlayer;

    @Override
    protected void onCreate (Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The field stays null until onCreate runs, and each newly created activity overwrites it.
        unityPlayer = mUnityPlayer;
    }
}
