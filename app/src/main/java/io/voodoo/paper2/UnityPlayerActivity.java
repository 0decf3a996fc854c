package io.voodoo.paper2;

import android.app.Activity;
import android.os.Bundle;
import android.os.SystemClock;

import com.unity3d.player.UnityPlayer;

import io.voodoo.tools.LoadingTimeTracker;

/**
 * Hosts the Unity player as the content view and records the loading times that the game reads
 * from {@link LoadingTimeTracker}.
 */
public class UnityPlayerActivity extends Activity {

    // The app's own code first runs when this class is loaded.
    static {
        LoadingTimeTracker.startTime = System.currentTimeMillis();
    }

    protected UnityPlayer mUnityPlayer;

    // Elapsed realtime of the last onPause, or -1 while not paused.
    private long pauseStartTime = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LoadingTimeTracker.activityStartTime = System.currentTimeMillis();
        super.onCreate(savedInstanceState);

        mUnityPlayer = new UnityPlayer(this);
        setContentView(mUnityPlayer);
    }

    @Override
    protected void onPause() {
        super.onPause();
        pauseStartTime = SystemClock.elapsedRealtime();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (pauseStartTime >= 0) {
            LoadingTimeTracker.totalPauseTime += SystemClock.elapsedRealtime() - pauseStartTime;
            pauseStartTime = -1;
        }
    }
}
