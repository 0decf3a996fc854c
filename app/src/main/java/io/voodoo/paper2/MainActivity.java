package io.voodoo.paper2;

import android.os.Bundle;

import io.voodoo.splashscreen.VoodooSplashScreen;

public class MainActivity extends UnityPlayerActivity {

    // CONFIG /////////////////////////////////////////////////////////////////

    // Version of voodoo-sauce you are using.
    private static final String VOODOO_SAUCE_VERSION = "4.2.0";

    // Does this build contain a studio logo?
    private static final boolean HAS_STUDIO_LOGO = false;
    private static final String STUDIO_LOGO = "studio.png";

    // Time before the splash screen logic starts (in millis).
    private static final long START_SPLASH_SCREEN_DELAY_MILLIS = 300 /* millis */;

    // END OF CONFIG //////////////////////////////////////////////////////////

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Show the splash screen after a short delay on the player view.
        mUnityPlayer.postDelayed(new Runnable() {
            // Runs on the UI thread no sooner than 300 ms after onCreate queued it, so show()
            // never runs inside onCreate itself.
            public void run() {
                VoodooSplashScreen.show(mUnityPlayer, null, VOODOO_SAUCE_VERSION);
            }
        }, START_SPLASH_SCREEN_DELAY_MILLIS);
    }
}
