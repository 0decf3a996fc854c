/*
 * Adapts a VoodooAds full-screen ad to MoPub's custom interstitial contract. MoPub calls
 * loadInterstitial, which stores the listener, initializes the SDK when needed and requests an ad
 * for the zone id from server extras. VoodooAds then answers through the VoodooAdsCallBack
 * methods, which forward each event to the stored listener. showInterstitial only shows an ad once
 * the SDK reports one available. onInvalidate releases the ad and clears the listener, so later
 * callbacks reach no listener.
 */
package com.mopub.mobileads

import android.app.Activity
import android.content.Context

import com.mopub.common.MoPub
import com.mopub.common.logging.MoPubLog

import io.voodoo.ads.sdk.VoodooAds
import io.voodoo.ads.sdk.domain.model.VAData
import io.voodoo.ads.sdk.domain.model.VAStatusCode
import io.voodoo.ads.sdk.service.interfaces.VoodooAdsCallBack
import io.voodoo.ads.sdk.service.interfaces.VoodooAdsFullScreenAd

import java.util.HashMap

/**
 * This class is used to instantiate Interstitial instance
 * for MoPub mediation with VoodooAds SDK
 */
class VAInterstitialCustomEvent :
    CustomEventInterstitial(),
    VoodooAdsCallBack {

    // Variable
    private var interstitialListener: CustomEventInterstitialListener? = null
    private var interstitialAd: VoodooAdsFullScreenAd? = null

    override fun loadInterstitial(
        context: Context?,
        customEventInterstitialListener: CustomEventInterstitialListener?,
        localExtras: Map<String, Any>?,
        serverExtras: Map<String, String>?
    ) {

        // Stored before the context check so that the non-Activity branch can still report its
        // failure through notifyError.
        interstitialListener = customEventInterstitialListener

        when (context) {
            is Activity -> {

                initSdkIfNeeded(context)
                // The zone id is null when the server extras or the key are missing, and it is
                // passed on unchanged.
                val zoneId: String? = serverExtras?.get(EXTRA_ZONE_ID)
                // Passing this as the callback means the load result arrives in onAdLoadComplete
                // rather than as a return value.
                interstitialAd = VoodooAds.getInterstitialAdInstance(context, this, zoneId)
                interstitialAd?.requestAd()
            }
            else -> {
                MoPubLog.e("[VoodooAds MoPub] Interstitial loadInterstitial must be called on an Activity context"
                )
                notifyError(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR)
            }
        }
    }

    override fun showInterstitial() {
        when {
            // Comparing with true makes a null ad, never loaded or already invalidated, take the
            // failure branch.
            interstitialAd?.isAdAvailable() == true -> {
                MoPubLog.d("[VoodooAds MoPub] Interstitial show VoodooAds ad.")
                interstitialAd?.showAd()
            }
            else -> {
                MoPubLog.d("[VoodooAds MoPub] Interstitial Failed to show VoodooAds ad.")
                notifyError(MoPubErrorCode.VIDEO_PLAYBACK_ERROR)
            }
        }
    }

    override fun onInvalidate() {
        // The SDK releases the instance by its id before the local references are dropped.
        interstitialAd?.let { VoodooAds.invalidateAdInstance(it.getId()) }
        interstitialAd = null
        interstitialListener = null
    }

    override fun onAdLoadComplete(adAvailable: Boolean) {
        when {
            adAvailable -> { interstitialListener?.onInterstitialLoaded() }
            else -> { notifyError(MoPubErrorCode.UNSPECIFIED) }
        }
    }

    override fun onAdDisplayed() {
        interstitialListener?.onInterstitialShown()
    }

    override fun onAdDismissed(data: HashMap<VAData, String>) {
        // A missing status code also differs from the success string, so it is reported as a
        // failure too, and dismissed is still sent after it.
        if (data[VAData.VA_DATA_STATUS_CODE] != VAStatusCode.VA_STATUS_CODE_SUCCESS.toString()) {
            MoPubLog.e("[VoodooAds MoPub] Interstitial An error occurred during view validation.")
            notifyError(MoPubErrorCode.UNSPECIFIED)
        }
        interstitialListener?.onInterstitialDismissed()
    }

    override fun onAdClicked() {
        interstitialListener?.onInterstitialClicked()
    }

    private fun initSdkIfNeeded(activity: Activity) {
        // Initialize the VoodooAds SDK once,
        // using MoPub's consent information when available
        if (!VoodooAds.isInitialized()) {
            val mopubConsentManager = MoPub.getPersonalInformationManager()
            if (mopubConsentManager != null) {
                VoodooAds.initialize(
                    activity,
                    mopubConsentManager.gdprApplies() ?: true,
                    mopubConsentManager.canCollectPersonalInformation()
                )
            } else { VoodooAds.initialize(activity) }
            VoodooAds.setVerbose(true)
        }
        // Keep the GDPR status in sync
        // with MoPub's personalInfoManager
        val personalInfoManager = MoPub.getPersonalInformationManager()
        // Runs on every load, not only after initialization, so a consent change made since the
        // first load still reaches the SDK.
        personalInfoManager?.apply {
            VoodooAds.updateGDPRStatus(
                gdprApplies() ?: true,
                canCollectPersonalInformation()
            )
        }
    }

    private fun notifyError(error: MoPubErrorCode) {
        // Without a listener, such as after onInvalidate, the error is only logged.
        if (interstitialListener != null) {
            interstitialListener?.onInterstitialFailed(error)
        } else {
            MoPubLog.d("[VoodooAds MoPub] Interstitial listener not instantiated. Please load interstitial again.")
        }
    }

    companion object {

        // Extra Id
        private const val EXTRA_ZONE_ID = "zoneId"
    }
}
