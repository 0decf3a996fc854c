/*
 * Starts the manifest's declared activity under Robolectric twice and checks that each creation
 * sets a new player as its content view's first child, stored in a static field, and records the
 * activity in UnityPlayer.currentActivity.
 */
package net.vallavan.audiolistener;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ManualUnityActivityTest {

    private static ManualUnityActivity start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = new Intent().setClassName(context, ManualUnityActivity.class.getName());
        // Declared in the manifest: the package manager resolves it.
        String declared = context.getPackageManager().resolveActivity(intent, 0).activityInfo.name;
        // asSubclass fails with ClassCastException if the declared class is not a
        // ManualUnityActivity.
        return Robolectric.buildActivity(Class.forName(declared).asSubclass(ManualUnityActivity.class), intent)
                .setup().get();
    }

    @Test
    public void eachCreatedActivityExposesItsPlayer() throws Exception {
        ManualUnityActivity first = start();
        // The static field is read now because the second start overwrites it.
        UnityPlayer player = ManualUnityActivity.unityPlayer;
        assertSame(player, ((ViewGroup) first.findViewById(android.R.id.content)).getChildAt(0));
        // The UnityPlayer constructor stores an Activity context as currentActivity.
        assertSame(first, UnityPlayer.currentActivity);

        ManualUnityActivity second = start();
        assertNotSame(player, ManualUnityActivity.unityPlayer);
        assertSame(ManualUnityActivity.unityPlayer, ((ViewGroup) second.findViewById(android.R.id.content)).getChildAt(0));
    }
}
