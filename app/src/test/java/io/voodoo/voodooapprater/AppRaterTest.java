/*
 * Checks the rating dialog from the Unity side: each test first shows it on a launched activity,
 * then acts on the rating bar and buttons and reads back what was sent to the game, which
 * UnityPlayer writes to the Android log under the tag "Unity".
 */
package io.voodoo.voodooapprater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TextView;

import io.voodoo.paper2.AppLaunch;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AppRaterTest {

    private AlertDialog dialog;
    private RatingBar rating;
    private Button ok;

    @Before
    public void showDialog() throws Exception {
        Activity activity = AppLaunch.launcher().get();
        AppRater.Show(activity, activity, "Enjoying the game?", "Tap a star to rate it", "Rate", "Later");
        // The dialog is found by Robolectric's record of the latest dialog, so the fields below
        // belong to the one Show just opened.
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        rating = dialog.findViewById(R.id.rating);
        ok = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
    }

    /**
     * Gathers every message logged under "Unity", in order, so a test can assert the exact
     * messages the dialog sent.
     */
    private static List<String> unityMessages() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            messages.add(item.msg);
        }
        return messages;
    }

    @Test
    public void okSendsTheRoundedRatingOnceAStarIsChosen() {
        assertTrue(dialog.isShowing());
        assertEquals("Enjoying the game?", shadowOf(dialog).getTitle().toString());
        assertEquals("Tap a star to rate it", ((TextView) dialog.findViewById(R.id.message)).getText().toString());
        assertEquals("Rate", ok.getText().toString());
        assertFalse(ok.isEnabled());

        // 3.5 is a half star; the message asserted below carries 4, so the sent value is rounded
        // up from the half.
        rating.setRating(3.5f);
        assertTrue(ok.isEnabled());
        ok.performClick();
        // Runs any work queued on the main looper, so the log and the dialog's state are checked
        // only after the click has been handled.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("UnitySendMessage(VoodooAppRater, OnPositiveButtonClick, 4)"), unityMessages());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void dialogRulesNeutralBackAndZeroRating() {
        // Back is expected to leave the dialog open.
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());

        rating.setRating(2f);
        // Going from 2 back to 0 shows that the button is disabled again, not only at start.
        rating.setRating(0f);
        assertFalse(ok.isEnabled());

        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The neutral button sends an empty message.
        assertEquals(List.of("UnitySendMessage(VoodooAppRater, OnNeutralButtonClick, )"), unityMessages());
    }
}
