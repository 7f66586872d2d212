package io.cloudx.sdk.internal.ilrd

import io.cloudx.sdk.internal.ads.AuctionResult
import io.cloudx.sdk.internal.ilrd.model.IlrdProviderEvent
import io.cloudx.sdk.internal.ilrd.provider.PublisherReportedIlrd
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.toCloudXError
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Sends every ILRD event to the ad-revenue endpoint from construction on. An event whose adUnitId
 * (or else networkAdUnitId) names a CloudX ad unit with a won auction carries that auction under
 * "auctionResult".
 */
internal class IlrdTracker(
    ilrdService: IlrdService,
    private val errorTracker: EventTelemetryTracker,
    private val auctionResults: Map<String, AuctionResult>,
    val registration: PublisherReportedIlrd,
) {
    private val scope = ThreadUtils.createIOScope("IlrdTracker")

    init {
        ilrdService.failures.forEach { errorTracker.trackError("ilrd", it) }
        scope.launch {
            ilrdService.events.collect { event ->
                try {
                    errorTracker.trackAdRevenue(toJson(event))
                } catch (e: Exception) {
                    errorTracker.trackError("ilrd", e.toCloudXError())
                }
            }
        }
    }

    private fun toJson(event: IlrdProviderEvent): JSONObject {
        // Absent values are sent as explicit nulls.
        fun JSONObject.putOrNull(key: String, value: Any?) = put(key, value ?: JSONObject.NULL)
        val json = JSONObject()
            .putOrNull("timestamp", event.timestamp)
            .putOrNull("platform", event.platform)
            .putOrNull("revenue", event.revenue)
            .putOrNull("currencyCode", event.currencyCode)
            .putOrNull("precision", event.precision)
            .putOrNull("countryCode", event.countryCode)
            .putOrNull("networkName", event.networkName)
            .putOrNull("adUnitId", event.adUnitId)
            .putOrNull("networkAdUnitId", event.networkAdUnitId)
            .putOrNull("adFormat", event.adFormat)
            .putOrNull("adType", event.adType?.name)
            .putOrNull("creativeId", event.creativeId)
            .putOrNull("networkInstanceId", event.networkInstanceId)
            .putOrNull("userSegment", event.userSegment)
            .putOrNull("auctionId", event.auctionId)
        val result = event.adUnitId?.let(auctionResults::get) ?: event.networkAdUnitId?.let(auctionResults::get)
        result?.let {
            json.put("auctionResult", JSONObject()
                .put("auctionId", it.auctionId)
                .put("bidId", it.bidId)
                .put("networkName", it.networkName)
                .put("price", it.price))
        }
        return json
    }
}
