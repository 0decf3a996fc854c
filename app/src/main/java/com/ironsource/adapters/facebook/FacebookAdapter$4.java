/*
 * Loads an interstitial ad for the "placementId" read from the config. An empty placement is
 * reported to the listener as a load failure with reason "invalid placement". Otherwise, any
 * interstitial already kept under that id in the access$2900 map is destroyed and removed. A new
 * InterstitialAd is then given the access$3100 listener, loaded and stored. Exceptions are
 * reported as load failures carrying the exception's localized message. The two static helpers
 * forward to the ironSource SDK only when "com.supersonicads" is enabled, and both check that
 * flag.
 */
package com.ironsource.adapters.facebook;

import android.text.TextUtils;

import com.facebook.ads.InterstitialAd;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.InterstitialSmashListener;
import com.ironsource.mediationsdk.utils.ErrorBuilder;
import com.safedk.android.analytics.StartTimeStats;
import com.safedk.android.internal.DexBridge;
import com.safedk.android.utils.Logger;

import org.json.JSONObject;

/**
 * Creates and loads an interstitial ad for the configured placement, replacing any previous one;
 * reports a load failure when the placement is missing or loading throws.
 */
class FacebookAdapter$4 implements Runnable {
    final FacebookAdapter facebookAdapter;
    final JSONObject config;
    final InterstitialSmashListener listener;

    FacebookAdapter$4(FacebookAdapter adapter, JSONObject config, InterstitialSmashListener listener) {
        this.facebookAdapter = adapter;
        this.config = config;
        this.listener = listener;
    }

    public void run() {
        try {
            // optString returns an empty string when the key is absent, so a missing key and an
            // empty value both take the failure branch below.
            String placementId = this.config.optString("placementId");
            if (TextUtils.isEmpty(placementId)) {
                safedk_InterstitialSmashListener_onInterstitialAdLoadFailed_6dc9f9bed5f8d216fe34de8857e8d1d0(this.listener, safedk_ErrorBuilder_buildLoadFailedError_c889e48684ca78b84b9e7ef8d938eaad("invalid placement"));
                // Returning here means no existing ad is destroyed and no new ad is created for an
                // invalid placement.
                return;
            }
            // Destroy and remove run before creation, so at most one interstitial is kept per
            // placement id.
            if (FacebookAdapter.access$2900(this.facebookAdapter).get(placementId) != null) {
                ((InterstitialAd) FacebookAdapter.access$2900(this.facebookAdapter).get(placementId)).destroy();
                FacebookAdapter.access$2900(this.facebookAdapter).remove(placementId);
            }
            InterstitialAd interstitialAd = new InterstitialAd(FacebookAdapter.access$3000(this.facebookAdapter), placementId);
            interstitialAd.setAdListener(FacebookAdapter.access$3100(this.facebookAdapter));
            interstitialAd.loadAd();
            // The put runs after loadAd. If loading throws, the catch reports the failure and the
            // placement keeps no ad, because the old one is already gone.
            FacebookAdapter.access$2900(this.facebookAdapter).put(placementId, interstitialAd);
        } catch (Exception e) {
            // The null check covers only the exception path. When a null listener is notified, an
            // exception is thrown and caught here, and this check then prevents a second call.
            if (this.listener != null) {
                safedk_InterstitialSmashListener_onInterstitialAdLoadFailed_6dc9f9bed5f8d216fe34de8857e8d1d0(this.listener, safedk_ErrorBuilder_buildLoadFailedError_c889e48684ca78b84b9e7ef8d938eaad(e.getLocalizedMessage()));
            }
        }
    }

    /**
     * Builds the load-failed error through ErrorBuilder, timed by StartTimeStats. Returns null
     * when the SDK is disabled; in that case the notify helper below also returns without calling
     * the listener.
     */
    public static IronSourceError safedk_ErrorBuilder_buildLoadFailedError_c889e48684ca78b84b9e7ef8d938eaad(String reason){
        Logger.d("ironSource|SafeDK: Call> Lcom/ironsource/mediationsdk/utils/ErrorBuilder;->buildLoadFailedError(Ljava/lang/String;)Lcom/ironsource/mediationsdk/logger/IronSourceError;");
        if (!DexBridge.isSDKEnabled("com.supersonicads")) {
            return null;
        }
        StartTimeStats.getInstance().startMeasure("com.supersonicads", "Lcom/ironsource/mediationsdk/utils/ErrorBuilder;->buildLoadFailedError(Ljava/lang/String;)Lcom/ironsource/mediationsdk/logger/IronSourceError;");
        IronSourceError buildLoadFailedError = ErrorBuilder.buildLoadFailedError(reason);
        StartTimeStats.getInstance().stopMeasure("Lcom/ironsource/mediationsdk/utils/ErrorBuilder;->buildLoadFailedError(Ljava/lang/String;)Lcom/ironsource/mediationsdk/logger/IronSourceError;");
        return buildLoadFailedError;
    }

    /**
     * Logs the call. It forwards the error to onInterstitialAdLoadFailed only while the SDK is
     * enabled, timing the call with StartTimeStats.
     */
    public static void safedk_InterstitialSmashListener_onInterstitialAdLoadFailed_6dc9f9bed5f8d216fe34de8857e8d1d0(InterstitialSmashListener interstitialSmashListener, IronSourceError ironSourceError){
        Logger.d("ironSource|SafeDK: Call> Lcom/ironsource/mediationsdk/sdk/InterstitialSmashListener;->onInterstitialAdLoadFailed(Lcom/ironsource/mediationsdk/logger/IronSourceError;)V");
        if (!DexBridge.isSDKEnabled("com.supersonicads")) {
            return;
        }
        StartTimeStats.getInstance().startMeasure("com.supersonicads", "Lcom/ironsource/mediationsdk/sdk/InterstitialSmashListener;->onInterstitialAdLoadFailed(Lcom/ironsource/mediationsdk/logger/IronSourceError;)V");
        interstitialSmashListener.onInterstitialAdLoadFailed(ironSourceError);
        StartTimeStats.getInstance().stopMeasure("Lcom/ironsource/mediationsdk/sdk/InterstitialSmashListener;->onInterstitialAdLoadFailed(Lcom/ironsource/mediationsdk/logger/IronSourceError;)V");
    }
}
