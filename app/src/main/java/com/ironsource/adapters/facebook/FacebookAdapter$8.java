/*
 * Destroys the banner AdView stored under the config's "placementId" in the access$3500 map and
 * removes it from the map. When no banner is stored, nothing happens. Any exception goes to
 * access$4200 with the ADAPTER_API tag and level 2, naming getProviderName and destroyBanner.
 */
package com.ironsource.adapters.facebook;

import com.facebook.ads.AdView;
import com.ironsource.mediationsdk.logger.IronSourceLogger.IronSourceTag;
import com.safedk.android.analytics.StartTimeStats;
import com.safedk.android.internal.DexBridge;
import com.safedk.android.utils.Logger;

import org.json.JSONObject;

/**
 * Destroys the banner of the configured placement.
 */
class FacebookAdapter$8 implements Runnable {
    final FacebookAdapter facebookAdapter;
    final JSONObject config;

    FacebookAdapter$8(FacebookAdapter adapter, JSONObject config) {
        this.facebookAdapter = adapter;
        this.config = config;
    }

    public void run() {
        try {
            // A missing key yields an empty string, which normally finds no banner.
            String placementId = this.config.optString("placementId");
            if (FacebookAdapter.access$3500(this.facebookAdapter).get(placementId) != null) {
                ((AdView) FacebookAdapter.access$3500(this.facebookAdapter).get(placementId)).destroy();
                // The entry is removed only after destroy returns. If destroy throws, the entry
                // stays in the map and the exception is logged.
                FacebookAdapter.access$3500(this.facebookAdapter).remove(placementId);
            }
        } catch (Exception e) {
            IronSourceTag adapterApi = safedk_getSField_IronSourceLogger$IronSourceTag_ADAPTER_API_81d139fec40fafffe13168da563a8e41();
            FacebookAdapter.access$4200(this.facebookAdapter, adapterApi,
                    this.facebookAdapter.getProviderName() + ":destroyBanner() failed with an exception: " + e, 2);
        }
    }

    /**
     * Returns IronSourceTag.ADAPTER_API, timed by StartTimeStats, or a DexBridge empty object when
     * the SDK is disabled.
     */
    public static IronSourceTag safedk_getSField_IronSourceLogger$IronSourceTag_ADAPTER_API_81d139fec40fafffe13168da563a8e41() {
        Logger.d("ironSource|SafeDK: SField> Lcom/ironsource/mediationsdk/logger/IronSourceLogger$IronSourceTag;->ADAPTER_API:Lcom/ironsource/mediationsdk/logger/IronSourceLogger$IronSourceTag;");
        if (!DexBridge.isSDKEnabled("com.supersonicads")) {
            return (IronSourceTag) DexBridge.generateEmptyObject("Lcom/ironsource/mediationsdk/logger/IronSourceLogger$IronSourceTag;");
        }
        StartTimeStats.getInstance().startMeasure("com.supersonicads", "Lcom/ironsource/mediationsdk/logger/IronSourceLogger$IronSourceTag;->ADAPTER_API:Lcom/ironsource/mediationsdk/logger/IronSourceLogger$IronSourceTag;");
        IronSourceTag ironSourceTag = IronSourceTag.ADAPTER_API;
        StartTimeStats.getInstance().stopMeasure("Lcom/ironsource/mediationsdk/logger/IronSourceLogger$IronSourceTag;->ADAPTER_API:Lcom/ironsource/mediationsdk/logger/IronSourceLogger$IronSourceTag;");
        return ironSourceTag;
    }
}
