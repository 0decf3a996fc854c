/*
 * Sends an install referrer broadcast to this app and checks that the referrer string reaches two
 * preference files: "tenjin_referrer" under "referrer", and "adjust_preferences" under
 * "raw_referrers".
 */
package io.voodoo.paper2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InstallTrackingReceiverTest {

    @Test
    public void installReferrerBroadcastReachesTenjinAndAdjust() {
        Context context = RuntimeEnvironment.getApplication();
        String referrer = "utm_source=store&utm_campaign=launch";

        // setPackage limits delivery to receivers declared by this app.
        context.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .setPackage(context.getPackageName())
                .putExtra("referrer", referrer));
        // Broadcast receivers run on the main looper, so nothing is delivered until it is idled.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(referrer, context.getSharedPreferences("tenjin_referrer", Context.MODE_PRIVATE)
                .getString("referrer", null));
        String adjustReferrers = context.getSharedPreferences("adjust_preferences", Context.MODE_PRIVATE)
                .getString("raw_referrers", "");
        // contains() is used because raw_referrers may hold more than the referrer. The stored
        // string is the failure message.
        assertTrue(adjustReferrers, adjustReferrers.contains(referrer));
    }
}
