package io.adn.sdk.internal.domain.management

import android.content.Context
import io.adn.sdk.internal.common.logger.Logger
import io.adn.sdk.internal.di.initSdkComponents
import io.adn.sdk.internal.di.sdkComponents
import io.adn.sdk.publisher.AdnInitializationCallback
import io.adn.sdk.publisher.AdnInitializationStatus
import io.adn.sdk.publisher.AdnInitializationStatus.INITIALIZED_FAILURE
import io.adn.sdk.publisher.AdnInitializationStatus.INITIALIZED_SUCCESS
import io.adn.sdk.publisher.AdnInitializationStatus.INITIALIZING
import io.adn.sdk.publisher.AdnInitializationStatus.NOT_INITIALIZED
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first

  /**
   * Tracks SDK start-up once per instance. The status is kept in two places: an atomic value for
   * synchronous reads and a state flow that suspending callers can wait on.
   */
  class SdkInitializer {

      private val initializationStatus = AtomicReference(NOT_INITIALIZED)
      private val initializationStateFlow = MutableStateFlow(NOT_INITIALIZED)

      /**
       * Updates the initialization status of the SDK and notifies observers of the new status.
       *
       * @param status The new [AdnInitializationStatus] to set.
       * @return The updated initialization status.
       */
      private fun updateAndGetStatus(status: AdnInitializationStatus): AdnInitializationStatus {
          // The atomic value is written before the flow emits. A waiter resumed by the flow then
          // sees isInitialized() agree with the status it received.
          initializationStatus.set(status)
          initializationStateFlow.value = status
          return status
      }

      /**
       * Checks if the initialize method of the [SdkInitializer] has already been called.
       *
       * @return `true` if the initialization process has started, `false` otherwise.
       */
      private fun wasInitializeAlreadyCalled() = initializationStatus.get() != NOT_INITIALIZED

      /**
       * Suspends until initialization has finished, either successfully or with a failure.
       */
      suspend fun awaitInitializationComplete(): AdnInitializationStatus = initializationStateFlow.first {
          // NOT_INITIALIZED and INITIALIZING never satisfy this, so the call suspends until
          // initialize finishes. Once finished, the flow keeps the final value, and later callers
          // return at once.
          it == INITIALIZED_FAILURE || it == INITIALIZED_SUCCESS
      }

      /**
       * Initializes the SDK components.
       *
       * This method is synchronous. It performs the following actions:
       * 1. Checks if initialization has already been started. If so, it returns the current status immediately.
       * 2. Sets the initialization status to [AdnInitializationStatus.INITIALIZING].
       * 3. Calls [initSdkComponents] to set up all necessary SDK components.
       * 4. Invokes the post-initialization use case to handle any tasks that must run after components are ready.
       * 5. Wraps the initialization in a `runCatching` block to gracefully handle any exceptions.
       * 6. Updates the final status to either [AdnInitializationStatus.INITIALIZED_SUCCESS] or [AdnInitializationStatus.INITIALIZED_FAILURE].
       * 7. Logs any caught exception to assist with debugging.
       *
       * @param context The application context, required for initializing components.
       * @return The final [AdnInitializationStatus] indicating the result of the initialization.
       **/
      fun initialize(context: Context): AdnInitializationStatus {

          // Any status other than NOT_INITIALIZED is returned as is. A failed start is therefore
          // not retried, and a call made while work is running gets INITIALIZING.
          // Marked before any work runs, so a call made during component setup returns early
          // instead of starting again. The check and the mark are made as one step, so two
          // threads calling at the same moment can't both start.
          synchronized(this) {
              if (wasInitializeAlreadyCalled()) {
                  return initializationStatus.get()
              }
              updateAndGetStatus(INITIALIZING)
          }

          return runCatching {
              // Components must be created before sdkComponents() is read on the next line.
              initSdkComponents(context)
              val postInitializationUseCase = sdkComponents().postInitializationUseCase()
              postInitializationUseCase()
              INITIALIZED_SUCCESS
          }.onFailure { e ->
              Logger.e(TAG, e)
          }.run {
              // On success getOrThrow() yields INITIALIZED_SUCCESS. The failure branch never calls
              // it, so an exception from the block is logged and turned into INITIALIZED_FAILURE
              // rather than thrown.
              updateAndGetStatus(if (isFailure) INITIALIZED_FAILURE else getOrThrow())
          }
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
      fun initialize(context: Context, initializationCallback: AdnInitializationCallback) {
          Logger.external("Sdk initializing ...")
          val initializationStatus = initialize(context)
          // The callback runs on the calling thread after initialize returns. This also happens on
          // repeat calls, which report the existing status.
          initializationCallback.onCompletion(initializationStatus)
          Logger.external("Sdk initialization completed: $initializationStatus")
      }

      /**
       * Checks if the SDK has been successfully initialized.
       *
       * This method verifies that the initialization process started and that it completed
       * with the [AdnInitializationStatus.INITIALIZED_SUCCESS] status.
       *
       * @return `true` if the SDK is successfully initialized, `false` otherwise.
       */
      fun isInitialized() = initializationStatus.get() == INITIALIZED_SUCCESS

      companion object {
          private const val TAG = "SdkInitializer"
      }
  }
