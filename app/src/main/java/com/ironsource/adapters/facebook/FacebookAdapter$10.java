/*
 * Loads a rewarded video ad for one placement. Any ad already stored under that placement in the
 * map from access$2600 is destroyed and removed. A new RewardedVideoAd is then built, given the
 * listener from access$4300, told to load, and stored under the same key. A null or empty
 * placement does nothing. Any exception is reported as availability false, but only when the
 * "com.supersonicads" SDK is enabled.
 */
package com.ironsource.adapters.facebook;

import android.text.TextUtils;

import com.facebook.ads.RewardedVideoAd;
import com.ironsource.mediationsdk.sdk.RewardedVideoSmashListener;
import com.safedk.android.analytics.StartTimeStats;
import com.safedk.android.internal.DexBridge;
import com.safedk.android.utils.Logger;

/**
 * Loads a rewarded video ad for a placement, replacing any previous one.
 */
class FacebookAdapter$10 implements Runnable {
    final FacebookAdapter facebookAdapter;
    final String placement;

    FacebookAdapter$10(FacebookAdapter adapter, String placement) {
        this.facebookAdapter = adapter;
        this.placement = placement;
    }

    public void run() {
        try {
            if (!TextUtils.isEmpty(this.placement)) {
                // The old ad is destroyed before it is removed, because the put below would
                // otherwise drop the only reference to it while it is still alive.
                if (FacebookAdapter.access$2600(this.facebookAdapter).get(this.placement) != null) {
                    ((RewardedVideoAd) FacebookAdapter.access$2600(this.facebookAdapter).get(this.placement)).destroy();
                    FacebookAdapter.access$2600(this.facebookAdapter).remove(this.placement);
                }
                RewardedVideoAd rewardedVideoAd = new RewardedVideoAd(FacebookAdapter.access$3000(this.facebookAdapter), this.placement);
                rewardedVideoAd.setAdListener(FacebookAdapter.access$4300(this.facebookAdapter));
                // The new ad is stored only after loadAd returns. If building or loading throws,
                // the placement has no entry at all, since the old ad was already removed.
                rewardedVideoAd.loadAd();
                FacebookAdapter.access$2600(this.facebookAdapter).put(this.placement, rewardedVideoAd);
            }
        } catch (Exception e) {
            // A report is sent only when the access$4400 map has an entry for the placement; the
            // listener itself is read from the access$4500 map.
            if (FacebookAdapter.access$4400(this.facebookAdapter).get(this.placement) != null) {
                safedk_RewardedVideoSmashListener_onRewardedVideoAvailabilityChanged_bea4beff685ae94280d09cb279af56ff((RewardedVideoSmashListener) FacebookAdapter.access$4500(this.facebookAdapter).get(this.placement), false);
            }
        }
    }

    /**
     * Logs the call, then forwards the availability flag to the listener, timed by StartTimeStats.
     * If DexBridge reports the SDK disabled, the listener is never called.
     */
    public static void safedk_RewardedVideoSmashListener_onRewardedVideoAvailabilityChanged_bea4beff685ae94280d09cb279af56ff(RewardedVideoSmashListener rewardedVideoSmashListener, boolean available){
        Logger.d("ironSource|SafeDK: Call> Lcom/ironsource/mediationsdk/sdk/RewardedVideoSmashListener;->onRewardedVideoAvailabilityChanged(Z)V");
        if (DexBridge.isSDKEnabled("com.supersonicads")) {
            StartTimeStats.getInstance().startMeasure("com.supersonicads", "Lcom/ironsource/mediationsdk/sdk/RewardedVideoSmashListener;->onRewardedVideoAvailabilityChanged(Z)V");
            rewardedVideoSmashListener.onRewardedVideoAvailabilityChanged(available);
            StartTimeStats.getInstance().stopMeasure("Lcom/ironsource/mediationsdk/sdk/RewardedVideoSmashListener;->onRewardedVideoAvailabilityChanged(Z)V");
        }
    }
}
