/*
 * Shows the interstitial stored under the config's "placementId" in the access$2900 map. The ad is
 * shown only when an entry exists and reports isAdLoaded. A missing or unloaded ad and a thrown
 * exception both send the listener the same "no ads to show" error for the "Interstitial" unit.
 * The thrown case is first logged to the ironSource logger with an INTERNAL tag. Each ironSource
 * call goes through a static helper of the same shape: log the call, check that
 * "com.supersonicads" is enabled, then run the real call between StartTimeStats start and stop
 * measurements.
 */
package com.ironsource.adapters.facebook;

import com.facebook.ads.InterstitialAd;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.logger.IronSourceLogger.IronSourceTag;
import com.ironsource.mediationsdk.logger.IronSourceLoggerManager;
import com.ironsource.mediationsdk.sdk.InterstitialSmashListener;
import com.ironsource.mediationsdk.utils.ErrorBuilder;
import com.safedk.android.analytics.StartTimeStats;
import com.safedk.android.internal.DexBridge;
import com.safedk.android.utils.Logger;

import org.json.JSONObject;

/**
 * Shows the loaded interstitial of the configured placement;
 * if no loaded ad is available or showing throws, reports a show failure.
 */
class FacebookAdapter$5 implements Runnable {
    final FacebookAdapter facebookAdapter;
    final JSONObject config;
    final InterstitialSmashListener listener;

    FacebookAdapter$5(FacebookAdapter adapter, JSONObject config, InterstitialSmashListener listener) {
        this.facebookAdapter = adapter;
        this.config = config;
        this.listener = listener;
    }

    public void run() {
        try {
            // The placement id is read and looked up afresh for each use. A missing key becomes an
            // empty-string lookup, which finds nothing unless an ad was stored under that key. An
            // ad that exists but is not yet loaded is not shown and falls into the failure branch.
            if (FacebookAdapter.access$2900(this.facebookAdapter).get(this.config.optString("placementId")) != null && ((InterstitialAd) FacebookAdapter.access$2900(this.facebookAdapter).get(this.config.optString("placementId"))).isAdLoaded()) {
                ((InterstitialAd) FacebookAdapter.access$2900(this.facebookAdapter).get(this.config.optString("placementId"))).show();
            } else if (this.listener != null) {
                // The error names only the ad unit, not the placement, so the listener cannot tell
                // which placement had nothing to show.
                safedk_InterstitialSmashListener_onInterstitialAdShowFailed_93c16337ca4a58302c39e0e84c34a882(this.listener, safedk_ErrorBuilder_buildNoAdsToShowError_8898887b8bbe362009734880312eec20("Interstitial"));
            }
        } catch (Exception e) {
            // The exception path logs before notifying. The listener then receives the same error
            // as the not-loaded case; only the log message tells the two apart.
            IronSourceLoggerManager logger = safedk_IronSourceLoggerManager_getLogger_5e9de717cbbbb3c4c831739814745a92();
            IronSourceTag internal = safedk_getSField_IronSourceLogger$IronSourceTag_INTERNAL_5f98a31d644b8879fbd2533f32f15d1e();
            // The message includes the exception's getMessage text and is logged at level 3 under
            // the INTERNAL tag.
            safedk_IronSourceLoggerManager_log_bb263913898dcfce754c0ecef2751c3b(logger, internal, "Facebook show failed - " + e.getMessage(), 3);
            if (this.listener != null) {
                safedk_InterstitialSmashListener_onInterstitialAdShowFailed_93c16337ca4a58302c39e0e84c34a882(this.listener, safedk_ErrorBuilder_buildNoAdsToShowError_8898887b8bbe362009734880312eec20("Interstitial"));
            }
        }
    }

    /**
     * Returns null when the SDK is disabled. Otherwise it returns the timed ErrorBuilder result
     * for the given ad unit.
     */
    public static IronSourceError safedk_ErrorBuilder_buildNoAdsToShowError_8898887b8bbe362009734880312eec20(String adUnit){
        Logger.d("ironSource|SafeDK: Call> Lcom/ironsource/mediationsdk/utils/ErrorBuilder;->buildNoAdsToShowError(Ljava/lang/String;)Lcom/ironsource/mediationsdk/logger/IronSourceError;");
        if (!DexBridge.isSDKEnabled("com.supersonicads")) {
            return null;
        }
        StartTimeStats.getInstance().startMeasure("com.supersonicads", "Lcom/ironsource/mediationsdk/utils/ErrorBuilder;->buildNoAdsToShowError(Ljava/lang/String;)Lcom/ironsource/mediationsdk/logger/IronSourceError;");
        IronSourceError buildNoAdsToShowError = ErrorBuilder.buildNoAdsToShowError(adUnit);
        StartTimeStats.getInstance().stopMeasure("Lcom/ironsource/mediationsdk/utils/ErrorBuilder;->buildNoAdsToShowError(Ljava/lang/String;)Lcom/ironsource/mediationsdk/logger/IronSourceError;");
        return buildNoAdsToShowError;
    }

    /**
     * Forwards the error to onInterstitialAdShowFailed only while the SDK is enabled. When the
     * flag is off, the listener is never called, even if the error was built.
     */
    public static void safedk_InterstitialSmashListener_onInterstitialAdShowFailed_93c16337ca4a58302c39e0e84c34a882(InterstitialSmashListener interstitialSmashListener, IronSourceError ironSourceError){
        Logger.d("ironSource|SafeDK: Call> Lcom/ironsource/mediationsdk/sdk/InterstitialSmashListener;->onInterstitialAdShowFailed(Lcom/ironsource/mediationsdk/logger/IronSourceError;)V");
        if (!DexBridge.isSDKEnabled("com.supersonicads")) {
            return;
        }
        StartTimeStats.getInstance().startMeasure("com.supersonicads", "Lcom/ironsource/mediationsdk/sdk/InterstitialSmashListener;->onInterstitialAdShowFailed(Lcom/ironsource/mediationsdk/logger/IronSourceError;)V");
        interstitialSmashListener.onInterstitialAdShowFailed(ironSourceError);
        StartTimeStats.getInstance().stopMeasure("Lcom/ironsource/mediationsdk/sdk/InterstitialSmashListener;->onInterstitialAdShowFailed(Lcom/ironsource/mediationsdk/logger/IronSourceError;)V");
    }

    /**
     * When the SDK is disabled, this returns DexBridge.generateEmptyObject for the logger type
     * instead of null. The log helper then returns early under the same flag, so that object is
     * not used for logging.
     */
    public static IronSourceLoggerManager safedk_IronSourceLoggerManager_getLogger_5e9de717cbbbb3c4c831739814745a92() {
        Logger.d("ironSource|SafeDK: Call> Lcom/ironsource/mediationsdk/logger/IronSourceLoggerManager;->getLogger()Lcom/ironsource/mediationsdk/logger/IronSourceLoggerManager;");
        if (!DexBridge.isSDKEnabled("com.supersonicads")) {
            return (IronSourceLoggerManager) DexBridge.generateEmptyObject("Lcom/ironsource/mediationsdk/logger/IronSourceLoggerManager;");
        }
        StartTimeStats.getInstance().startMeasure("com.supersonicads", "Lcom/ironsource/mediationsdk/logger/IronSourceLoggerManager;->getLogger()Lcom/ironsource/mediationsdk/logger/IronSourceLoggerManager;");
        IronSourceLoggerManager logger = IronSourceLoggerManager.getLogger();
        StartTimeStats.getInstance().stopMeasure("Lcom/ironsource/mediationsdk/logger/IronSourceLoggerManager;->getLogger()Lcom/ironsource/mediationsdk/logger/IronSourceLoggerManager;");
        return logger;
    }

    /**
     * Passes the tag, message and level straight to IronSourceLoggerManager.log while the SDK is
     * enabled, and does nothing when it is disabled.
     */
    public static void safedk_IronSourceLoggerManager_log_bb263913898dcfce754c0ecef2751c3b(IronSourceLoggerManager ironSourceLoggerManager, IronSourceTag ironSourceTag, String message, int level) {
        Logger.d("ironSource|SafeDK: Call> Lcom/ironsource/mediationsdk/logger/IronSourceLoggerManager;->log(Lcom/ironsource/mediationsdk/logger/IronSourceLogger$IronSourceTag;Ljava/lang/String;I)V");
        if (!DexBridge.isSDKEnabled("com.supersonicads")) {
            return;
        }
        StartTimeStats.getInstance().startMeasure("com.supersonicads", "Lcom/ironsource/mediationsdk/logger/IronSourceLoggerManager;->log(Lcom/ironsource/mediationsdk/logger/IronSourceLogger$IronSourceTag;Ljava/lang/String;I)V");
        ironSourceLoggerManager.log(ironSourceTag, message, level);
        StartTimeStats.getInstance().stopMeasure("Lcom/ironsource/mediationsdk/logger/IronSourceLoggerManager;->log(Lcom/ironsource/mediationsdk/logger/IronSourceLogger$IronSourceTag;Ljava/lang/String;I)V");
    }

    /**
     * Reads the static INTERNAL tag under a timed measurement. Like the logger helper, it falls
     * back to a DexBridge empty object when the SDK is disabled.
     */
    public static IronSourceTag safedk_getSField_IronSourceLogger$IronSourceTag_INTERNAL_5f98a31d644b8879fbd2533f32f15d1e() {
        Logger.d("ironSource|SafeDK: SField> Lcom/ironsource/mediationsdk/logger/IronSourceLogger$IronSourceTag;->INTERNAL:Lcom/ironsource/mediationsdk/logger/IronSourceLogger$IronSourceTag;");
        if (!DexBridge.isSDKEnabled("com.supersonicads")) {
            return (IronSourceTag) DexBridge.generateEmptyObject("Lcom/ironsource/mediationsdk/logger/IronSourceLogger$IronSourceTag;");
        }
        StartTimeStats.getInstance().startMeasure("com.supersonicads", "Lcom/ironsource/mediationsdk/logger/IronSourceLogger$IronSourceTag;->INTERNAL:Lcom/ironsource/mediationsdk/logger/IronSourceLogger$IronSourceTag;");
        IronSourceTag ironSourceTag = IronSourceTag.INTERNAL;
        StartTimeStats.getInstance().stopMeasure("Lcom/ironsource/mediationsdk/logger/IronSourceLogger$IronSourceTag;->INTERNAL:Lcom/ironsource/mediationsdk/logger/IronSourceLogger$IronSourceTag;");
        return ironSourceTag;
    }
}
