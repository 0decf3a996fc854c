package io.voodoo.splashscreen;

import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Stand-in for the splash-screen library, which is not served: a plain placeholder splash, a
 * solid colour with the sauce version as its text, laid over the parent at full size and taken
 * away again after a short fixed time.
 */
public final class VoodooSplashScreen {
    private static final long DURATION_MILLIS = 2000;

    private VoodooSplashScreen() {}

    public static void show(final ViewGroup parent, String studioLogo, String sauceVersion) {
        final TextView splash = new TextView(parent.getContext());
        splash.setBackgroundColor(Color.rgb(0x1E, 0x3A, 0x8A));
        splash.setTextColor(Color.WHITE);
        splash.setTextSize(24);
        splash.setGravity(Gravity.CENTER);
        splash.setText("VoodooSauce " + sauceVersion);
        parent.addView(splash, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        parent.postDelayed(new Runnable() {
            public void run() {
                parent.removeView(splash);
            }
        }, DURATION_MILLIS);
    }
}
