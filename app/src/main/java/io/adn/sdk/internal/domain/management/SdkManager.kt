package io.adn.sdk.internal.domain.management

import android.app.Activity
import android.content.Context
import io.adn.sdk.internal.common.logger.Logger
import io.adn.sdk.internal.di.sdkComponents
import io.adn.sdk.internal.di.modules.externalData
import io.adn.sdk.internal.domain.handler.BidTokenHandler
import io.adn.sdk.internal.domain.handler.NoOpAdHandler
import io.adn.sdk.internal.domain.repository.ExternalDataSource
import io.adn.sdk.publisher.AdnAdPlacement
import io.adn.sdk.publisher.AdnBidTokenCallback
import io.adn.sdk.publisher.AdnFullscreenAd
import io.adn.sdk.publisher.AdnFullscreenAdListener
import io.adn.sdk.publisher.AdnInitializationCallback
import io.adn.sdk.publisher.AdnMediationType
import io.adn.sdk.publisher.AdnNativeAd
import io.adn.sdk.publisher.AdnNativeAdListener
import io.adn.sdk.publisher.inappbrowser.AdnInAppBrowserLauncher

/**
 * The central manager for the SDK.
 *
 * This singleton object orchestrates the high-level operations of the SDK,
 * including initialization and retrieval of ad formats like [AdnFullscreenAd] and [AdnNativeAd].
 * It delegates the creation of ad objects to the [sdkComponents] for dependency injection.
 */
object SdkManager {

      private const val TAG = "AdnSdkManager"

      /**
       * Created when this object is first used, not by initialize. The setters below therefore
       * take effect even before the SDK is initialized.
       */
      private val externalData: ExternalDataSource = externalData()

      /**
       * One initializer for the whole object, so initialization runs at most once per process and
       * every caller shares its status.
       */
      private val sdkInitializer = SdkInitializer()

      fun getBidToken(
          placement: AdnAdPlacement,
          callback: AdnBidTokenCallback
      ) {

          // A new handler is built and invoked for each request. It gets the shared initializer so
          // it sees the same initialization status as the rest of this object.
          BidTokenHandler(
              placement = placement,
              callback = callback,
              initializer = sdkInitializer
          )()
      }

      /**
       * Creates and returns a new instance of a fullscreen ad for the given activity and listener.
       * @param adPlacement The ad placement object which indicate ad placement name.
       * @return A new [AdnFullscreenAd] instance.
       */
      fun getFullscreenAdInstance(
          adPlacement: AdnAdPlacement,
          activity: Activity,
          listener: AdnFullscreenAdListener
      ): AdnFullscreenAd {
          // isInitialized() is false while initializing and after a failure. In those cases a
          // no-op ad is returned instead of throwing. sdkComponents() is only reached after a
          // successful initialization, which is when its components have been created.
          val adInstance = if(isInitialized()) {
              sdkComponents().createFullscreenAd(activity, adPlacement)
          } else {
              NoOpAdHandler()
          }
          // The listener is attached on both branches, so callers get the same setup whichever ad
          // type was built.
          adInstance.setListener(listener)
          return adInstance
      }

      /**
       * Creates and returns a new instance of a native ad for the given activity, listener, and in-app browser launcher.
       *
       * @param activity The activity the native ad is created for.
       * @param listener The listener that will receive callbacks about the ad's lifecycle (e.g., on loaded, clicked, etc.).
       * @param inAppBrowserLauncher A launcher for handling in-app browser if necessary.
       * @return A new [AdnNativeAd] instance configured with the provided activity, listener, and in-app browser launcher.
       */
      fun getNativeAdInstance(
          activity: Activity,
          listener: AdnNativeAdListener,
          inAppBrowserLauncher: AdnInAppBrowserLauncher?
      ): AdnNativeAd {
          // Same rule as for fullscreen ads: a real native ad is built only after a successful
          // initialization, otherwise a no-op ad.
          val adInstance = if(isInitialized()) {
              sdkComponents().createNativeAd(activity)
          } else {
              NoOpAdHandler()
          }
          adInstance.setListener(listener)
          // A null launcher is passed through unchanged.
          adInstance.setInAppBrowserLauncher(inAppBrowserLauncher)

          return adInstance
      }

      /**
       * Initializes the SDK and invokes the provided callback with the final status.
       *
       * This method logs the start and end of the initialization process for the external observer
       * and then calls the synchronous `initialize(context)` method.
       *
       * @param context The application context, required for component initialization.
       * @param initializationCallback The callback to be notified with the [AdnInitializationStatus] when initialization is complete.
       */
     fun initialize(
          context: Context,
          initializationCallback: AdnInitializationCallback
      ) {
          // A repeat call does not start initialization again. Its callback receives the status
          // already reached.
          sdkInitializer.initialize(
              context = context,
              initializationCallback = initializationCallback
          )
      }

      /**
       * Checks if the SDK has been successfully initialized.
       *
       * This method verifies that the initialization process started and that it completed
       * with the [AdnInitializationStatus.INITIALIZED_SUCCESS] status.
       *
       * @return `true` if the SDK is successfully initialized, `false` otherwise.
       */
      fun isInitialized() = sdkInitializer.isInitialized()

      /**
       * Returns the external data as a string for debugging purposes.
       *
       * This allows you to see what data the SDK has collected or is using.
       */
      fun logSdkDebugInfo(): String {
          return externalData.logExternalData()
      }

      /**
       * Retrieves the version of the SDK.
       *
       * @return The version of the SDK as a string.
       */
      fun sdkVersion(): String {
          return "4.25.2"
      }

      /**
       * Sets a flag to indicate that all ad content should be muted.
       * This directly modifies the SDK's internal configuration.
       *
       * @param muted `true` to mute all ads, `false` to unmute.
       */
      fun setAdsMuted(muted: Boolean) {
          externalData.setAdsMuted(muted)
      }

      /**
       * Declares whether the user's data should be treated as "do not sell".
       *
       * @param doNotSell `true` if the user is opting out of data sales, `false` otherwise.
       */
      fun setDoNotSell(doNotSell: Boolean) {
          // Privacy flags are stored on the external data source, independent of the
          // initialization state.
          externalData.getPrivacyInfo().setDoNotSell(doNotSell)
      }

      /**
       * Sets whether the user has given consent for data collection and processing.
       *
       * @param hasUserConsent `true` if the user has provided consent, `false` otherwise.
       */
      fun setHasUserConsent(hasUserConsent: Boolean) {
          externalData.getPrivacyInfo().setHasUserConsent(hasUserConsent)
      }

      /**
       * Enables or disables verbose logging for the SDK.
       *
       * @param isVerbose `true` to enable detailed logs, `false` for standard logs.
       */
      fun setIsVerbose(isVerbose: Boolean) {
          // This is a global logger flag. It affects only log calls made after it is set, so it
          // must be set before initialize for start-up messages to be verbose.
          Logger.isVerbose = isVerbose
      }

      /**
       * Sets the mediation type in use.
       *
       * @param mediationType The type of mediation system being used.
       */
      fun setMediationType(mediationType: AdnMediationType) {
          externalData.setMediationType(mediationType)
      }

      /**
       * Sets custom publisher signals as a JSON string for targeting and analytics purposes.
       *
       * @param jsonString A string containing key-value pairs in JSON format.
       */
      fun setPublisherSignals(jsonString: String) {
          externalData.setPublisherSignalsJson(jsonString)
      }

      /**
       * Sets custom publisher signals from a Map for targeting and analytics purposes.
       *
       * @param params A map with key-value pairs representing the publisher signals.
       */
      fun setPublisherSignals(params: Map<String, Any?>) {
          externalData.setPublisherSignals(params)
      }

      /**
       * A generic method to set any key-value pair in the SDK's parameter collection.
       *
       * @param key The key for the parameter.
       * @param value The value of the parameter.
       */
      fun setSdkParameter(key: String, value: Any) {
          externalData.setSdkParameter(key, value)
      }

      /**
       * Places the SDK into test mode.
       *
       * @param testing `true` to enable test mode, `false` to disable.
       */
      fun setTestMode(testing: Boolean) {
          externalData.setTestMode(testing)
      }
}
