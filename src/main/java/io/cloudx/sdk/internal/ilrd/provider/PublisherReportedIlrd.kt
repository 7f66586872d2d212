package io.cloudx.sdk.internal.ilrd.provider

import io.cloudx.sdk.CloudXRevenueData
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.common.service.TimeProviderService
import io.cloudx.sdk.internal.ilrd.model.IlrdProviderEvent
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.util.toSuccess
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * A publisher-reported ILRD provider that allows publishers to manually report revenue data from custom mediation adapters.
 *
 * ## Purpose
 * This class provides a manual submission path for impression-level revenue data using the standard provider/event
 * model.
 *
 * ## Key Features
 * - Manual revenue data submission via [report] method
 * - Same pattern as other providers (SharedFlow-based events)
 * - Unsubscribing cancels the provider's scope
 *
 * ## Usage
 * ```kotlin
 * // Report revenue data when your custom adapter receives revenue callbacks
 * val success = publisherReported.report(cloudXRevenueData)
 * ```
 *
 * ## Error Handling
 * - Returns boolean from [report] indicating whether the data was queued
 * - Validates subscription state before processing
 *
 * @property scope Coroutine scope for event emission
 * @property timeProvider Time provider used for event timestamp generation
 *
 * @see CloudXRevenueData Input data structure from publisher
 * @see IlrdProviderEvent Standard event model for revenue data
 * @see IlrdProvider Base interface for ILRD providers
 */
internal class PublisherReportedIlrd(
    private val scope: CoroutineScope = ThreadUtils.createIOScope("PublisherReportedIlrd"),
    private val timeProvider: TimeProviderService = TimeProviderService(),
) : IlrdProvider {

    companion object {
        private val logger = CXLogger.forComponent("PublisherReportedIlrd")

        private fun String?.nullIfBlank(): String? = this?.takeIf { it.isNotBlank() }

        private fun String.startsWithIgnoreCase(prefix: String): Boolean {
            return startsWith(prefix, ignoreCase = true)
        }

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
                    logger.w("Unknown publisher-reported ad format: $this")
                    null
                }
            }
        }
    }

    override val platform = Platform.PublisherReported

    /**
     * With DROP_OLDEST, emit never suspends. A slow collector loses the oldest events once 64 are
     * waiting. With no collector, events are dropped, because the buffer only holds values for
     * existing subscribers.
     */
    private val _events = MutableSharedFlow<IlrdProviderEvent>(
        replay = 0,
        extraBufferCapacity = 64,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )
    override val events: SharedFlow<IlrdProviderEvent> by lazy { _events.asSharedFlow() }

    /**
     * report can be called from any thread, so subscribe and unsubscribe changes must be visible
     * there.
     */
    @Volatile
    private var subscribed = false

    /**
     * platform comes from the reported data, not from this provider's PublisherReported value.
     * precision uses the enum constant's name, and auctionId is always null.
     */
    private fun createModel(data: CloudXRevenueData) = IlrdProviderEvent(
        timestamp = timeProvider.currentTime(),
        platform = data.platform.name,
        revenue = data.revenue,
        currencyCode = data.currencyCode.nullIfBlank(),
        precision = data.precision?.name,
        countryCode = data.countryCode.nullIfBlank(),
        networkName = data.networkName.nullIfBlank(),
        adUnitId = data.adUnitId.nullIfBlank(),
        networkAdUnitId = data.thirdPartyAdPlacementId.nullIfBlank(),
        adFormat = data.adFormat.nullIfBlank(),
        adType = data.adFormat.nullIfBlank()?.toAdType(),
        creativeId = data.creativeId.nullIfBlank(),
        networkInstanceId = data.networkPlacement.nullIfBlank(),
        userSegment = data.userSegment.nullIfBlank(),
        auctionId = null,
    )

    /**
     * Reports revenue data from publisher's custom mediation adapter.
     * Returns true if data was queued, false if provider is not subscribed or its scope is no longer active.
     */
    fun report(data: CloudXRevenueData): Boolean {
        // A true result only means an emit was launched, not that any collector received it.
        if (!subscribed || !scope.isActive) return false
        // Each report runs in its own coroutine, so the order between reports is not guaranteed.
        scope.launch {
            _events.emit(createModel(data))
        }
        return true
    }

    override fun subscribe(): CXResult<Unit> {
        // No listener is registered here. subscribe only opens the gate checked by report.
        subscribed = true
        return toSuccess(Unit)
    }

    override fun unsubscribe(): CXResult<Unit> {
        subscribed = false
        // Cancelling is permanent. A later subscribe sets the flag again, but report keeps
        // returning false because the scope stays inactive. Emits already launched but not yet run
        // are cancelled too.
        scope.cancel()
        return toSuccess(Unit)
    }
}
