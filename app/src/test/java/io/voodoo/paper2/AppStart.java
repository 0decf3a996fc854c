/*
 * Runs the app once under Robolectric with native graphics and writes to stdout what a real start
 * would show: the launcher activity's view tree, a PNG of its window, and the answer to each
 * plug-in call the game makes. Steps run in order: launch, advance the looper so delayed UI
 * appears, dump and draw, then call the plug-ins. The scan and the Block Store retrieval answer
 * asynchronously, so a polling loop waits for both before their results are printed.
 */
package io.voodoo.paper2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.voodoo.identity.StickyIdBlockStore;
import io.voodoo.paper2.audio.DeviceMediaVolume;
import io.voodoo.paper2.qrscanner.Paper2QrScanner;
import io.voodoo.paper2.shortcuts.Paper2Shortcuts;
import io.voodoo.tools.LoadingTimeTracker;
import io.voodoo.voodooapprater.AppRater;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * The app's start here (see README): launches the manifest's launcher activity under Robolectric,
 * prints what the screen shows and saves it as a PNG, then calls each plug-in once as the game's
 * Unity scripts do. It is not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        // Sends android.util.Log output to stdout, so log lines from the plug-ins appear between
        // the printed lines.
        ShadowLog.stream = System.out;
        Activity activity = AppLaunch.launcher().get();
        // Advances the main looper clock by 500 ms so delayed UI work has run before the screen is
        // dumped. MainActivityTest expects the splash to appear at 300 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        View window = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getClass().getName() + " shows:");
        print(window, "  ");
        File png = new File("target/start-screen.png");
        // createBitmap throws if the window has a width or height of 0, so the window must be laid
        // out by this point.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // try-with-resources closes the file even if compress throws. PNG is lossless, so the
        // quality value of 100 has no effect.
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screen saved to " + png.getAbsolutePath());

        System.out.println("== the game's calls:");
        System.out.println("LoadingTimeTracker: start=" + LoadingTimeTracker.getStartTimestamp()
                + " activityStart=" + LoadingTimeTracker.getActivityStartTimestamp()
                + " totalPause=" + LoadingTimeTracker.getTotalNativePauseTime());
        System.out.println("DeviceMediaVolume.start -> " + DeviceMediaVolume.start("DeviceMediaVolumeCallback", "OnSilentChanged")
                + ", isSilent -> " + DeviceMediaVolume.isSilent());
        // Two entries: a deeplink with a short label, and a link without one.
        Paper2Shortcuts.setDynamicShortcuts("{\"shortcuts\":["
                + "{\"id\":\"gift\",\"title\":\"Daily gift\",\"uri\":\"paper2://gift\",\"actionKind\":\"deeplink\",\"shortLabel\":\"Gift\",\"iconKey\":\"gift\"},"
                + "{\"id\":\"skins\",\"title\":\"New skins\",\"uri\":\"https://example.com/skins\",\"actionKind\":\"link\",\"iconKey\":\"pen\"}]}");
        // The scan callback may run later on the main looper, so its value is kept in a holder the
        // loop below can check.
        AtomicReference<String> scanned = new AtomicReference<>();
        Paper2QrScanner.scan(scanned::set);
        System.out.println("StickyIdBlockStore.isAvailable -> " + StickyIdBlockStore.isAvailable(activity));
        StickyIdBlockStore.startRetrieve(activity);
        // Waits up to 100 rounds of 50 ms (about 5 s) and stops early once a scan result has
        // arrived and the retrieval is no longer pending. On timeout the printout shows null or
        // the pending state.
        for (int i = 0; i < 100 && (scanned.get() == null
                || StickyIdBlockStore.getRetrieveState() == StickyIdBlockStore.STATE_PENDING); i++) {
            // The sleep gives background work real time to finish, and idle then runs whatever it
            // posted to the main looper.
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("Paper2QrScanner.scan -> \"" + scanned.get() + "\"");
        System.out.println("StickyIdBlockStore.getRetrieveState -> " + StickyIdBlockStore.getRetrieveState()
                + ", getRetrievedId -> " + StickyIdBlockStore.getRetrievedId());
        AppRater.Show(activity, activity, "Enjoying the game?", "Rate us!", "OK", "Later");
        // The cast assumes the most recent dialog shown is the one AppRater.Show opened.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        System.out.println("AppRater.Show -> dialog showing=" + dialog.isShowing());
    }

    /**
     * Depth-first dump, one line per view: class name, resource entry name if the view has an id,
     * text for a TextView, and size. The indent grows by two spaces per level.
     */
    private static void print(View view, String indent) {
        // getResourceEntryName throws Resources.NotFoundException for an id that is not a
        // resource, such as one from View.generateViewId.
        String id = view.getId() == View.NO_ID ? "" : " #" + view.getResources().getResourceEntryName(view.getId());
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + id + text
                + " " + view.getWidth() + "x" + view.getHeight());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
