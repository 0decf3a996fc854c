/*
 * Bridges a mediation banner request to the VoodooAds SDK. loadBanner stores the listener,
 * initializes the SDK with consent taken from the personal information manager, and requests an ad
 * for the zone id in server extras. The SDK calls back into this object, which passes load, click
 * and dismiss events to the stored listener; load failures and failed status codes go through
 * notifyError. onInvalidate releases the SDK instance and clears both fields, so later callbacks
 * reach no listener.
 */
package com.mopub.mobileads

import android.app.Activity
import android.content.Context
import com.mopub.common.MoPub
import com.mopub.common.logging.MoPubLog
import io.voodoo.ads.sdk.VoodooAds
import io.voodoo.ads.sdk.domain.model.VAData
import io.voodoo.ads.sdk.domain.model.VAStatusCode
import io.voodoo.ads.sdk.service.interfaces.VoodooAdsBannerAd
import io.voodoo.ads.sdk.service.interfaces.VoodooAdsCallBack

class VABannerCustomEvent : CustomEventBanner(), VoodooAdsCallBack {

    private var bannerAd: VoodooAdsBannerAd? = null
    private var bannerListener: CustomEventBannerListener? = null

    /**
     * Banner
     */
    override fun loadBanner(
        context: Context?,
        customEventBannerListener: CustomEventBannerListener?,
        localExtras: MutableMap<String, Any>?,
        serverExtras: MutableMap<String, String>?
    ) {
            // The listener is stored before the context check so that notifyError can report the
            // non-Activity error to it.
            bannerListener = customEventBannerListener
            if (context is Activity) {
                initSdkIfNeeded(context)
                // A missing extras map or key gives a null zone id, which is passed to the SDK
                // unchanged.
                val zoneId = serverExtras?.get(EXTRA_ZONE_ID)
                bannerAd = VoodooAds.getBannerAdInstance(context, this, zoneId)
                bannerAd?.requestAd()
            }
            else {
                MoPubLog.e("[VoodooAds MoPub] Banner loadBanner must be called on an Activity context")
                notifyError(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR)
            }
    }

    override fun onInvalidate() {
        // The SDK instance is released by its id before the reference is dropped.
        bannerAd?.let { VoodooAds.invalidateAdInstance(it.id) }
        bannerAd = null
        bannerListener = null
    }

    /**
     * Callbacks
     */

    override fun onAdLoadComplete(adAvailable: Boolean) {
        if (adAvailable) {
            // Loaded and impression are reported together, then the ad is shown. If bannerAd was
            // cleared, a null view is passed.
            bannerListener?.onBannerLoaded(bannerAd?.bannerView)
            bannerListener?.onBannerImpression()
            bannerAd?.showAd()
        }
        else
            notifyError(MoPubErrorCode.UNSPECIFIED)
    }

    override fun onAdDisplayed() {}

    override fun onAdDismissed(data: HashMap<VAData, String>) {
        // Any status other than success, including a missing entry, counts as a failure, and the
        // collapse is still reported afterwards.
        if (data[VAData.VA_DATA_STATUS_CODE] != VAStatusCode.VA_STATUS_CODE_SUCCESS.toString()) {
            MoPubLog.e("[VoodooAds MoPub] Interstitial An error occurred during view validation.")
            notifyError(MoPubErrorCode.UNSPECIFIED)
        }
        bannerListener?.onBannerCollapsed()
    }

    override fun onAdClicked() {
        bannerListener?.onBannerClicked()
    }

    /**
     * Private methods
     */

    private fun initSdkIfNeeded(activity: Activity) {
        if (!VoodooAds.isInitialized()) {
            val personalInformationManager = MoPub.getPersonalInformationManager()
            if (personalInformationManager != null) {
                VoodooAds.initialize(
                    activity,
                    personalInformationManager.gdprApplies() ?: true,
                    personalInformationManager.canCollectPersonalInformation()
                )
            }
            else {
                VoodooAds.initialize(activity)
            }
            VoodooAds.setVerbose(true)
        }
        // This runs on every load, even right after initialize, so consent changes made since
        // initialization reach the SDK.
        MoPub.getPersonalInformationManager()?.let {
            VoodooAds.updateGDPRStatus(
                it.gdprApplies() ?: true,
                it.canCollectPersonalInformation()
            )
        }
    }

    private fun notifyError(error: MoPubErrorCode) {
        if (bannerListener != null)
            bannerListener?.onBannerFailed(error)
        else
            MoPubLog.d("[VoodooAds MoPub] Banner listener not instantiated. Please load banner again.")
    }

    companion object {
        private const val EXTRA_ZONE_ID = "zoneId"
    }
}
