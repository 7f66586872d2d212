/*
 * Turns an ad unit's auction into a loaded adapter. load asks the coordinator for bids and tries
 * them in order: it builds each adapter with createAdapter, bounds its load by the timeout, and
 * returns the first one that loads. The winner is recorded in the shared auctionResults map. Each
 * attempt is timed into metrics, and each failed one is tracked and its adapter destroyed before
 * the next bid is tried.
 */
package io.cloudx.sdk.internal.ads

import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.bid.BidContext
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toSuccess
import io.cloudx.sdk.toCloudXError
import kotlinx.coroutines.withTimeoutOrNull
import java.util.concurrent.ConcurrentHashMap

/** A loaded ad's adapter, with what the trackers and listeners need of its bid. */
internal interface AdapterWrapper {
    /**
     * Identity and price of the bid the adapter came from, used for CloudXAd fields and tracking.
     */
    val adUnitId: String
    val networkNameRaw: String
    val networkPlacement: String?
    val revenue: Double
    suspend fun load(): CXResult<Unit>
    fun destroy()
}

/** The winning bid of an ad unit's last successful load. */
internal class AuctionResult(val auctionId: String, val bidId: String, val networkName: String, val price: Double)

/**
 * Runs an auction and loads its best bid, within adapterLoadTimeoutMillis. With post-bid on, a
 * bid that fails to load gives way to the next best one; with it off only the best is tried.
 */
internal class AdLoader<out W : AdapterWrapper>(
    private val adUnitId: String,
    private val adUnitName: String,
    private val auctionCoordinator: AuctionCoordinator,
    private val adapterLoadTimeoutMillis: Long,
    private val eventTrackers: EventTelemetryTracker,
    private val metricsTrackers: MetricsTelemetryTracker,
    private val adType: AdType,
    private val createAdapter: (BidContext) -> W,
    private val isPostBidEnabled: Boolean,
) {
    private val logger = CXLogger.forComponent("AdLoader")

    suspend fun load(): CXResult<W> {
        val auction = auctionCoordinator.runAuction()
        // An auction failure is returned as is, with its own error.
        if (auction is CXResult.Failure) return auction
        // Example: with bids [A, B, C] and post-bid off, only A is tried, and if A fails the
        // result is A's error.
        val bids = auction.requireSuccess().let { if (isPostBidEnabled) it else it.take(1) }
        // Starts as NO_FILL, so an empty bid list returns NO_FILL.
        var lastError: CloudXError = CloudXErrorCode.NO_FILL.toCloudXError("No bid")
        for (bidContext in bids) {
            val started = System.currentTimeMillis()
            // When construction throws, the bid is skipped with ADAPTER_ERROR; there is no wrapper
            // to destroy and no metric is recorded.
            val wrapper = try {
                createAdapter(bidContext)
            } catch (e: Exception) {
                lastError = CloudXErrorCode.ADAPTER_ERROR.toCloudXError(e.message, e)
                continue
            }
            // withTimeoutOrNull cancels the load and gives null when time runs out. Example: with
            // a 3000 ms limit, a load still running at 3000 ms becomes ADAPTER_LOAD_TIMEOUT.
            val result = withTimeoutOrNull(adapterLoadTimeoutMillis) { wrapper.load() }
                ?: CXResult.Failure(CloudXErrorCode.ADAPTER_LOAD_TIMEOUT.toCloudXError("${bidContext.bid.networkNameRaw} did not load in ${adapterLoadTimeoutMillis}ms"))
            val tags = mapOf("adType" to adType.name, "network" to bidContext.bid.networkNameRaw, "success" to (result is CXResult.Success).toString())
            // The measured time runs from before adapter creation, so it includes building the
            // adapter as well as loading it.
            metricsTrackers.record("adapter_load", System.currentTimeMillis() - started, tags)
            if (result is CXResult.Failure) {
                logger.w("$adUnitName: ${bidContext.bid.networkNameRaw} failed to load: ${result.error}")
                eventTrackers.track("load_failed", bidContext.auctionId, mapOf("adUnitId" to adUnitId, "bidId" to bidContext.bid.id, "error" to result.error.code.name))
                // A failed adapter is destroyed before the next bid is tried.
                wrapper.destroy()
                lastError = result.error
                continue
            }
            eventTrackers.track("loaded", bidContext.auctionId, mapOf("adUnitId" to adUnitId, "bidId" to bidContext.bid.id))
            // Overwrites the unit's earlier winner, so the map holds only the latest successful
            // load per ad unit.
            auctionResults[adUnitId] = AuctionResult(bidContext.auctionId, bidContext.bid.id, bidContext.bid.networkNameRaw, bidContext.revenue)
            return wrapper.toSuccess()
        }
        // Reached when no bid loaded; carries the error of the last bid tried.
        return CXResult.Failure(lastError)
    }

    /**
     * Shared by all loaders and keyed only by ad unit id, so a later load of a unit replaces that
     * unit's entry.
     */
    companion object {
        /** By ad unit id; ILRD joins revenue events to them. */
        val auctionResults: MutableMap<String, AuctionResult> = ConcurrentHashMap()
    }
}
