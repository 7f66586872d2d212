/*
 * Forwards ILRD events to the tracker. The init block first reports subscribe failures, then
 * starts a collector that lives as long as this object's IO scope. Each event is turned into JSON
 * by toJson, enriched with the won auction looked up in auctionResults at the moment the event
 * arrives, and passed to trackAdRevenue.
 */
package io.cloudx.sdk.internal.ilrd

import io.cloudx.sdk.internal.ads.AuctionResult
import io.cloudx.sdk.internal.ilrd.model.IlrdProviderEvent
import io.cloudx.sdk.internal.ilrd.provider.PublisherReportedIlrd
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.toCloudXError
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

/** Sends every ILRD event to the ad-revenue endpoint, with the won auction of its ad unit, if any. */
internal class IlrdTracker(
    ilrdService: IlrdService,
    private val errorTracker: EventTelemetryTracker,
    private val auctionResults: Map<String, AuctionResult>,
    val registration: PublisherReportedIlrd,
) {
    private val scope = ThreadUtils.createIOScope("IlrdTracker")

    init {
        // Subscribe failures are reported once, at construction.
        ilrdService.failures.forEach { errorTracker.trackError("ilrd", it) }
        // Unconfined subscribes to every provider before init returns, so no event is emitted unheard.
        scope.launch(Dispatchers.Unconfined) {
            // The collector runs until the scope is cancelled. Any exception is caught per event,
            // so one bad event does not end collection.
            ilrdService.events.collect { event ->
                try {
                    errorTracker.trackAdRevenue(toJson(event))
                } catch (e: Exception) {
                    errorTracker.trackError("ilrd", e.toCloudXError())
                }
            }
        }
    }

    private fun toJson(event: IlrdProviderEvent): JSONObject = with(event) {
        // Absent values are sent as explicit nulls.
        fun JSONObject.putOrNull(key: String, value: Any?) = put(key, value ?: JSONObject.NULL)
        val json = JSONObject()
            .putOrNull("timestamp", timestamp)
            .putOrNull("platform", platform)
            .putOrNull("revenue", revenue)
            .putOrNull("currencyCode", currencyCode)
            .putOrNull("precision", precision)
            .putOrNull("countryCode", countryCode)
            .putOrNull("networkName", networkName)
            .putOrNull("adUnitId", adUnitId)
            .putOrNull("networkAdUnitId", networkAdUnitId)
            .putOrNull("adFormat", adFormat)
            .putOrNull("adType", adType?.name)
            .putOrNull("creativeId", creativeId)
            .putOrNull("networkInstanceId", networkInstanceId)
            .putOrNull("userSegment", userSegment)
            .putOrNull("auctionId", auctionId)
        // adUnitId is tried first and networkAdUnitId second: if "x" is absent from the map but
        // "y" is present, the auction for "y" is used.
        val result = adUnitId?.let(auctionResults::get) ?: networkAdUnitId?.let(auctionResults::get)
        result?.let {
            // auctionResult is added only when a match exists. Its fields use plain put, so a null
            // value drops its key rather than sending null.
            json.put("auctionResult", JSONObject().put("auctionId", it.auctionId).put("bidId", it.bidId)
                .put("networkName", it.networkName).put("price", it.price))
        }
        json
    }
}
