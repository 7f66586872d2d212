package io.cloudx.sdk.internal.ilrd.provider

import com.unity3d.mediation.LevelPlay
import com.unity3d.mediation.impression.LevelPlayImpressionData
import com.unity3d.mediation.impression.LevelPlayImpressionDataListener
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.common.service.TimeProviderService
import io.cloudx.sdk.internal.ilrd.model.IlrdProviderEvent
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.util.toSuccess
import io.cloudx.sdk.toCloudXError
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * An ILRD (Impression-Level Revenue Data) provider for the LevelPlay mediation platform.
 *
 * ## Purpose
 * This class captures impression-level revenue data from LevelPlay ad impressions and
 * converts it into [IlrdProviderEvent] objects.
 *
 * ## Key Features
 * - Automatic capture of LevelPlay impression events via [LevelPlayImpressionDataListener]
 * - Ad format mapping and normalization of blank values to null
 * - Event streaming through [SharedFlow]
 * - Listener removal on unsubscribe
 *
 * ## Architecture
 * 1. **Subscription**: Registers with LevelPlay SDK to receive impression callbacks
 * 2. **Event Capture**: Receives LevelPlay impression data on callback events
 * 3. **Conversion**: Transforms raw LevelPlay data into [IlrdProviderEvent] objects
 * 4. **Emission**: Emits events through [SharedFlow]
 *
 * ## Error Handling
 * - Failures of [subscribe] and [unsubscribe] are returned as [CXResult.Failure]
 *
 * @property scope Coroutine scope for event emission
 * @property timeProvider Time provider used for event timestamp generation
 *
 * @see IlrdProvider Base interface for ILRD providers
 * @see IlrdProviderEvent Event model for revenue data
 * @see LevelPlayImpressionDataListener LevelPlay callback interface
 */
internal class LevelPlayIlrd(
    private val scope: CoroutineScope = ThreadUtils.createIOScope("LevelPlayIlrd"),
    private val timeProvider: TimeProviderService = TimeProviderService(),
) : IlrdProvider {

    companion object {
        private val logger = CXLogger.forComponent("LevelPlayIlrd")

        /**
         * Treats null, empty and whitespace-only strings alike, so a value such as "  " becomes
         * null instead of a blank field.
         */
        private fun String?.nullIfBlank(): String? = this?.takeIf { it.isNotBlank() }

        private fun String.startsWithIgnoreCase(prefix: String): Boolean {
            return startsWith(prefix, ignoreCase = true)
        }

        /**
         * Matches by case-insensitive prefix. For example, "Rewarded_Video" maps to Rewarded and
         * "INTERSTITIAL" maps to Interstitial. Formats matching no prefix are logged and yield
         * null, and the event is still emitted.
         */
        internal fun String.toAdType(): AdType? {
            return when {
                startsWithIgnoreCase("app_open") ||
                startsWithIgnoreCase("appopen") -> AdType.AppOpen
                startsWithIgnoreCase("inter") -> AdType.Interstitial
                startsWithIgnoreCase("reward") -> AdType.Rewarded
                startsWithIgnoreCase("banner") -> AdType.AdView.Banner
                startsWithIgnoreCase("mrec") -> AdType.AdView.MREC
                startsWithIgnoreCase("native") -> AdType.Native
                else -> {
                    logger.w("Unknown LevelPlay ad format: $this")
                    null
                }
            }
        }
    }

    override val platform = Platform.LevelPlay

    // Internal mutable flow used to emit events below, exposed as a read-only
    // SharedFlow so external collectors can react to IlrdProviderEvent items.
    @Suppress("PropertyName")
    private val _events = MutableSharedFlow<IlrdProviderEvent>()
    /**
     * The backing flow has no replay and no extra buffer. emit suspends until every collector has
     * taken the event, and events emitted while nothing collects are dropped.
     */
    override val events: SharedFlow<IlrdProviderEvent> by lazy { _events.asSharedFlow() }

    private var _callback: LevelPlayImpressionDataListener? = null

    // Creates a LevelPlayImpressionDataListener which listens to impression success callbacks and
    // emits IlrdProviderEvent objects.
    private fun createCallback() = object : LevelPlayImpressionDataListener {
        override fun onImpressionSuccess(impressionData: LevelPlayImpressionData) {
            // Once the scope is cancelled, impressions are ignored.
            if (!scope.isActive) return

            // emit may suspend on a slow collector, so it runs in the scope instead of holding the
            // LevelPlay callback thread. The timestamp is taken when this coroutine runs, not at
            // the callback. Each impression gets its own coroutine, so the order across
            // impressions is not guaranteed.
            scope.launch {
                _events.emit(createModel(data = impressionData))
            }
        }
    }

    // Converts a LevelPlayImpressionData instance into an IlrdProviderEvent, enriching fields and
    // normalizing null/blank values.
    private fun createModel(data: LevelPlayImpressionData) = IlrdProviderEvent(
        timestamp = timeProvider.currentTime(),
        platform = platform.name,
        revenue = data.revenue,
        currencyCode = null,
        precision = data.precision.nullIfBlank(),
        countryCode = data.country.nullIfBlank(),
        networkName = data.adNetwork.nullIfBlank(),
        adUnitId = data.mediationAdUnitId.nullIfBlank(),
        networkAdUnitId = data.instanceId.nullIfBlank(),
        adFormat = data.adFormat.nullIfBlank(),
        adType = data.adFormat.nullIfBlank()?.toAdType(),
        creativeId = data.creativeId.nullIfBlank(),
        networkInstanceId = data.instanceName.nullIfBlank(),
        userSegment = data.segmentName.nullIfBlank(),
        auctionId = data.auctionId.nullIfBlank()
    )

    /**
     * Class.forName throws when the LevelPlay SDK is not on the classpath. subscribe and
     * unsubscribe return that as a Failure instead of crashing.
     */
    private fun verifyClassesAvailable() {
        // Verify required classes are available at subscription time, not class loading
        Class.forName("com.unity3d.mediation.LevelPlay")
        Class.forName("com.unity3d.mediation.impression.LevelPlayImpressionData")
        Class.forName("com.unity3d.mediation.impression.LevelPlayImpressionDataListener")
    }

    // Registers the internal callback with LevelPlay SDK if not already registered. Returns
    // CXResult.Success on successful registration or if already subscribed.
    override fun subscribe(): CXResult<Unit> {
        return try {
            // Runs before the already-subscribed check, so a missing SDK fails every call.
            verifyClassesAvailable()
            // Repeated subscribe calls keep exactly one listener registered.
            if (_callback != null) return toSuccess(Unit)

            val callback = createCallback()
            _callback = callback
            LevelPlay.addImpressionDataListener(callback)
            toSuccess(Unit)
        } catch (e: Throwable) {
            // Catching Throwable also covers NoClassDefFoundError, which is an Error rather than
            // an Exception.
            CXResult.Failure(e.toCloudXError())
        }
    }

    // Unregisters the internal callback from LevelPlay SDK. Returns CXResult.Success on successful
    // deregistration or if no callback exists.
    override fun unsubscribe(): CXResult<Unit> {
        return try {
            verifyClassesAvailable()

            val callback = _callback
            if (callback != null) {
                LevelPlay.removeImpressionDataListener(callback)
            }
            // Cleared even when nothing was registered, so the next subscribe creates and
            // registers a fresh listener.
            _callback = null
            toSuccess(Unit)
        } catch (e: Throwable) {
            CXResult.Failure(e.toCloudXError())
        }
    }
}
