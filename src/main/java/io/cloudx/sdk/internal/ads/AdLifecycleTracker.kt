/*
 * Sends a shown ad's impression and clicks to session metrics and event telemetry, all keyed by
 * one bid's context. Impressions are also recorded as a metric and passed to the realized-price
 * feed when there is one.
 */
package io.cloudx.sdk.internal.ads

import io.cloudx.sdk.internal.bid.BidContext
import io.cloudx.sdk.internal.realizedprice.RealizedPriceFeed
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.tracker.SessionMetricsTracker

/** Where a shown ad's impression and clicks are counted, reported and priced. */
internal class AdLifecycleTracker(
    private val bidContext: BidContext,
    private val sessionMetricsTracker: SessionMetricsTracker,
    private val eventTelemetryTracker: EventTelemetryTracker,
    private val metricsTelemetryTracker: MetricsTelemetryTracker,
    private val realizedPriceFeed: RealizedPriceFeed?,
) {
    /**
     * A getter, so the map is rebuilt from the bid context on every event.
     */
    private val fields get() = mapOf("adUnitId" to bidContext.adUnitId, "bidId" to bidContext.bid.id, "network" to bidContext.bid.networkNameRaw, "price" to bidContext.revenue)

    fun onImpression() {
        sessionMetricsTracker.onImpression(bidContext.adType)
        eventTelemetryTracker.track("impression", bidContext.auctionId, fields)
        // Recorded with a duration of 0 and tagged only by ad type.
        metricsTelemetryTracker.record("impression", 0, mapOf("adType" to bidContext.adType.name))
        // Skipped when there is no feed; the price is the bid context's revenue.
        realizedPriceFeed?.onImpression(bidContext.adUnitId, bidContext.revenue)
    }

    fun onClick() {
        sessionMetricsTracker.onClick(bidContext.adType)
        // Clicks go only to session metrics and event telemetry.
        eventTelemetryTracker.track("click", bidContext.auctionId, fields)
    }
}
