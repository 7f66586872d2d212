/*
 * Sends one auction request per call and turns the reply into one context per bid. runAuction
 * builds a JSON request from the constructor's fixed unit fields and from values read fresh from
 * the signals provider, the publisher extras lambda and the optional NEFTA service. It sends the
 * request through BidApi and records how long the round trip took. It then reports either the
 * failure or the bid count to event telemetry.
 */
package io.cloudx.sdk.internal.ads

import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.bid.BidApi
import io.cloudx.sdk.internal.bid.BidContext
import io.cloudx.sdk.internal.bid.BidSignalsProvider
import io.cloudx.sdk.internal.nefta.CXNeftaService
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toSuccess
import org.json.JSONObject

/**
 * Builds an ad unit's bid request (signals, the publisher's extra parameters, NEFTA state, the
 * arbiter flag) and turns the auction's bids into bid contexts, best first.
 */
internal class AuctionCoordinator(
    private val appKey: String,
    private val adUnitId: String,
    private val adUnitName: String,
    private val adType: AdType,
    private val bidSignalsProvider: BidSignalsProvider,
    private val pubBidRequestExtrasProvider: () -> Map<String, Any?>,
    private val neftaService: CXNeftaService?,
    private val arbiterEnabled: Boolean,
    private val bidApi: BidApi,
    private val eventTrackers: EventTelemetryTracker,
    private val metricsTrackers: MetricsTelemetryTracker,
) {
    /**
     * Each call rebuilds the request, so changed publisher extras or signals appear in the next
     * auction.
     */
    suspend fun runAuction(): CXResult<List<BidContext>> {
        // With a null neftaService, JSONObject.put with a null value leaves the nefta key out of
        // the request instead of sending a JSON null.
        val request = JSONObject()
            .put("adUnitId", adUnitId)
            .put("adUnitName", adUnitName)
            .put("adType", adType.name)
            .put("arbiter", arbiterEnabled)
            .put("signals", bidSignalsProvider.signals())
            .put("ext", JSONObject(pubBidRequestExtrasProvider()))
            .put("nefta", neftaService?.state())
        // Only wall-clock time around the call is measured; e.g. a call that starts at 1000 and
        // ends at 1350 records 350, tagged with success "true" or "false".
        val started = System.currentTimeMillis()
        val result = bidApi.invoke(appKey, request)
        metricsTrackers.record("auction", System.currentTimeMillis() - started, mapOf("adType" to adType.name, "success" to (result is CXResult.Success).toString()))
        // On failure the result is returned unchanged, and the event carries a null auction id and
        // the error code's name.
        if (result is CXResult.Failure) {
            eventTrackers.track("auction_failed", null, mapOf("adUnitId" to adUnitId, "error" to result.error.code.name))
            return result
        }
        val auction = result.requireSuccess()
        eventTrackers.track("auction", auction.auctionId, mapOf("adUnitId" to adUnitId, "bids" to auction.bids.size))
        // One context per bid, in the response's order, all sharing the auction id and both
        // payloads; a reply with no bids gives an empty successful list.
        return auction.bids.map { BidContext(adUnitId, adType, auction.auctionId, it, auction.auctionPayload, auction.arbiterAuctionPayload) }.toSuccess()
    }
}
