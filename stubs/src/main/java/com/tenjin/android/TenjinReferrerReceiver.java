package com.tenjin.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for Tenjin's install-referrer receiver (its SDK is not served): it keeps the
 * broadcast's referrer in the app's SharedPreferences, as an attribution SDK does before it
 * reports it.
 */
public class TenjinReferrerReceiver extends BroadcastReceiver {
    private static final String PREFERENCES = "tenjin_referrer";
    private static final String KEY_REFERRER = "referrer";

    @Override
    public void onReceive(Context context, Intent intent) {
        String referrer = intent.getStringExtra("referrer");
        if (referrer != null) {
            context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
                    .putString(KEY_REFERRER, referrer).apply();
        }
    }
}
