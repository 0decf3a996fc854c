/*
 * Launches through AppLaunch and checks three things: the launcher is MainActivity with its Unity
 * player as the first child of the content view, a splash text view is added to the player at
 * exactly 300 ms, and LoadingTimeTracker records start times and adds paused time to its total.
 */
package io.voodoo.paper2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.unity3d.player.UnityPlayer;

import io.voodoo.tools.LoadingTimeTracker;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsThePlayerThenTheSplashAfter300Ms() throws Exception {
        Activity activity = AppLaunch.launcher().get();
        assertTrue(activity instanceof MainActivity);
        UnityPlayer player = ((MainActivity) activity).mUnityPlayer;
        assertSame(player, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));

        // After 299 ms the player has no children, and one more millisecond adds the splash, which
        // pins the delay to 300 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(299));
        assertEquals(0, player.getChildCount());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(1, player.getChildCount());
        assertTrue(((TextView) player.getChildAt(0)).getText().toString().contains("4.2.0"));
    }

    @Test
    public void loadingTimesAreRecordedAndPausesAddUp() throws Exception {
        ActivityController<? extends Activity> controller = AppLaunch.launcher();
        // The start time is set when the activity class loads, and the activity start time is set
        // in onCreate, so it cannot come before the start time.
        assertNotEquals(0, LoadingTimeTracker.getStartTimestamp());
        assertNotEquals(-1, LoadingTimeTracker.getActivityStartTimestamp());
        assertTrue(LoadingTimeTracker.getActivityStartTimestamp() >= LoadingTimeTracker.getStartTimestamp());

        // Compared against the value from before the pause rather than against zero, since the
        // total is static and may already include earlier pauses.
        long pausedBefore = LoadingTimeTracker.getTotalNativePauseTime();
        controller.pause();
        // Under Robolectric, SystemClock.elapsedRealtime follows the looper clock, so this pause
        // lasts exactly 500 ms and the total grows by exactly that amount.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        controller.resume();
        assertEquals(pausedBefore + 500, LoadingTimeTracker.getTotalNativePauseTime());
    }
}
