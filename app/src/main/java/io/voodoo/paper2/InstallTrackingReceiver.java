/*
 * Passes each broadcast it receives to the Tenjin and Adjust referrer receivers, so one registered
 * receiver serves both libraries.
 */
package io.voodoo.paper2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.adjust.sdk.AdjustReferrerReceiver;
import com.tenjin.android.TenjinReferrerReceiver;

public class InstallTrackingReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        new TenjinReferrerReceiver().onReceive(context, intent);
        // Runs only after Tenjin's call returns; an exception there would skip Adjust.
        new AdjustReferrerReceiver().onReceive(context, intent);
    }
}
