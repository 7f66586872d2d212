/*
 * Delivers SDK events and ad revenue reports. track and trackAdRevenue wrap their fields in a
 * common envelope and post on the tracker's IO scope. A post that still fails after TelemetryApi's
 * retries goes to the pending store, and retryPendingEvents sends those stored posts again.
 */
package io.cloudx.sdk.internal.telemetry

import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.store.CXPendingEventStore
import io.cloudx.sdk.internal.time.TrustedClock
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.wire.v2.SDKBlockProvider
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.util.Collections

internal class EventTelemetryEndpoints(val events: String?, val adRevenue: String?) {
    companion object {
        /**
         * Either URL may be null, and that kind of event is then dropped.
         */
        fun create(config: Config) = EventTelemetryEndpoints(config.eventTrackingEndpointUrl, config.sdkAdRevenueEndpointUrl)
    }
}

/**
 * Sends SDK events in the background. An event that cannot be delivered is kept in the pending
 * store and sent again by the next retryPendingEvents. Events named in oncePerAuctionEvents go out
 * at most once per auction.
 */
internal class EventTelemetryTracker(
    private val sdkBlockProvider: SDKBlockProvider,
    private val configPayload: String?,
    private val endpoints: EventTelemetryEndpoints,
    private val api: TelemetryApi,
    private val pendingStore: CXPendingEventStore<PendingTelemetryEvent>,
    private val trustedClock: TrustedClock,
    private val oncePerAuctionEvents: Set<String>,
) {
    private val scope = ThreadUtils.createIOScope("EventTelemetryTracker")
    /**
     * Keys take the form auctionId/event; nothing in this class removes them.
     */
    private val sentOncePerAuction = Collections.synchronizedSet(mutableSetOf<String>())

    fun retryPendingEvents() {
        // Draining empties the file first; a post that fails again is added back by send.
        val pending = pendingStore.drain()
        scope.launch { pending.forEach { send(it.url, it.body) } }
    }

    fun trackInit() = track("init")

    fun trackError(source: String, error: CloudXError) =
        track("error", fields = mapOf("source" to source, "code" to error.code.name, "message" to error.message))

    fun track(event: String, auctionId: String? = null, fields: Map<String, Any?> = emptyMap()) {
        // Set.add returns false for a key already present, so a repeat of the same event for the
        // same auction is skipped. An event without an auctionId is never deduplicated, and the
        // key is recorded even when no events endpoint is set.
        if (event in oncePerAuctionEvents && auctionId != null && !sentOncePerAuction.add("$auctionId/$event")) return
        val url = endpoints.events ?: return
        val body = envelope().put("event", event).put("auctionId", auctionId)
        // Fields are put after the envelope, so a field named timestamp or event replaces that
        // entry, and a null value removes the key.
        fields.forEach { (key, value) -> body.put(key, value) }
        scope.launch { send(url, body.toString()) }
    }

    fun trackAdRevenue(revenue: JSONObject) {
        val url = endpoints.adRevenue ?: return
        scope.launch { send(url, envelope().put("adRevenue", revenue).toString()) }
    }

    private fun envelope() = JSONObject()
        .put("timestamp", trustedClock.now())
        .put("sdk", sdkBlockProvider.create())
        .put("configPayload", configPayload)

    private suspend fun send(url: String, body: String) {
        // Only the URL and the finished body are stored, so a resent event keeps its original
        // timestamp.
        if (api.send(url, body) is CXResult.Failure) pendingStore.add(PendingTelemetryEvent(url, body))
    }
}
