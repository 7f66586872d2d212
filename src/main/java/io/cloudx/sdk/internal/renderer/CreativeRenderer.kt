/*
 * Sets the interfaces through which CloudX bids are drawn. The renderer, loaded by reflection
 * under RENDERER_CLASS, exposes one factory per format. Each factory turns a bid's markup,
 * creative type, bid id and advertiser domains into an adapter that reports to the given listener.
 * A MetricsRendererTelemetry built from buildRendererTelemetryContext goes to every factory, so
 * renderer events carry the bid's tags.
 */
package io.cloudx.sdk.internal.renderer

import android.content.Context
import io.cloudx.sdk.adapter.CloudXAdViewAdapter
import io.cloudx.sdk.adapter.CloudXAdViewAdapterListener
import io.cloudx.sdk.adapter.CloudXInterstitialAdapter
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterListener
import io.cloudx.sdk.adapter.CloudXRewardedAdapter
import io.cloudx.sdk.adapter.CloudXRewardedAdapterListener
import io.cloudx.sdk.internal.bid.BidResponse
import io.cloudx.sdk.internal.bid.CreativeType
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker

/**
 * Draws the creatives of CloudX bids. It ships apart from the SDK, which finds it by
 * [RENDERER_CLASS].
 */
internal interface CreativeRenderer {
    val interstitial: FullscreenRendererFactory<CloudXInterstitialAdapterListener, CloudXInterstitialAdapter>
    val rewarded: FullscreenRendererFactory<CloudXRewardedAdapterListener, CloudXRewardedAdapter>
    val banner: AdViewRendererFactory

    companion object {
        /**
         * AdapterInitializerService loads this name by reflection; if the class and this constant
         * disagree, the renderer is not found and adapter initialization fails.
         */
        const val RENDERER_CLASS = "io.cloudx.sdk.renderer.CloudXCreativeRenderer"
    }
}

/**
 * L is the listener type and A the adapter type returned, so interstitial and rewarded share one
 * factory shape.
 */
internal interface FullscreenRendererFactory<L, A> {
    fun create(
        context: Context,
        adm: String,
        listener: L,
        creativeType: CreativeType,
        playerConfig: String?,
        telemetry: MetricsRendererTelemetry,
        bidId: String,
        bidAdomain: List<String>,
    ): A
}

internal interface AdViewRendererFactory {
    fun create(
        context: Context,
        adm: String,
        listener: CloudXAdViewAdapterListener,
        creativeType: CreativeType,
        isMrec: Boolean,
        telemetry: MetricsRendererTelemetry,
        bidId: String,
        bidAdomain: List<String>,
    ): CloudXAdViewAdapter
}

/** Renderer events become metrics named renderer_<event>, tagged with the bid they draw. */
internal class MetricsRendererTelemetry(private val tracker: MetricsTelemetryTracker, private val context: Map<String, String>) {
    /**
     * For example, record("impression", 120) sends a metric named renderer_impression with value
     * 120 and the bid's tags.
     */
    fun record(event: String, durationMs: Long = 0) = tracker.record("renderer_$event", durationMs, context)
}

internal fun buildRendererTelemetryContext(
    bidResponse: BidResponse,
    auctionId: String,
    adFormat: String,
    auctionPayload: String?,
): Map<String, String> = listOfNotNull(
    "bidId" to bidResponse.id,
    "auctionId" to auctionId,
    "adFormat" to adFormat,
    bidResponse.creativeType?.let { "creativeType" to it.name },
    auctionPayload?.let { "auctionPayload" to it },
).toMap()
