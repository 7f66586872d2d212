/*
 * Builds rewarded units. createRewardedManager puts a per-unit BidApi and an AuctionCoordinator
 * into an AdLoader; the coordinator includes NEFTA state when a service was given. The loader's
 * per-bid lambda makes a lifecycle tracker and a RewardedAdapterWrapperImpl, whose adapter comes
 * from createAdapter: the renderer for CloudX bids, or the network's factory otherwise.
 * RewardedManager then places that loader behind the public rewarded interface, using the unit's
 * own show timeout.
 */
package io.cloudx.sdk.internal.ads.fullscreen.rewarded

import android.content.Context
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXRewardedAd
import io.cloudx.sdk.CloudXRewardedListener
import io.cloudx.sdk.adapter.CloudXAdapterParams
import io.cloudx.sdk.adapter.CloudXRewardedAdapter
import io.cloudx.sdk.adapter.CloudXRewardedAdapterListener
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.ads.AdLifecycleTracker
import io.cloudx.sdk.internal.ads.AdLoader
import io.cloudx.sdk.internal.ads.AuctionCoordinator
import io.cloudx.sdk.internal.ads.fullscreen.FullscreenAdEvent
import io.cloudx.sdk.internal.ads.fullscreen.FullscreenAdManager
import io.cloudx.sdk.internal.ads.fullscreen.FullscreenAdapterWrapper
import io.cloudx.sdk.internal.ads.fullscreen.ManagedFullscreenAd
import io.cloudx.sdk.internal.bid.BidApi
import io.cloudx.sdk.internal.bid.BidContext
import io.cloudx.sdk.internal.bid.BidResponseOverrideLoaderFactory
import io.cloudx.sdk.internal.bid.BidSignalsProvider
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.config.isArbiterEnabledFor
import io.cloudx.sdk.internal.config.isPostBidEnabledFor
import io.cloudx.sdk.internal.initialization.AdapterFactories
import io.cloudx.sdk.internal.nefta.CXNeftaService
import io.cloudx.sdk.internal.realizedprice.RealizedPriceFeed
import io.cloudx.sdk.internal.renderer.MetricsRendererTelemetry
import io.cloudx.sdk.internal.renderer.buildRendererTelemetryContext
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.tracker.SessionMetricsTracker

/**
 * Rewarded wrappers emit the shared fullscreen events, including Reward.
 */
internal typealias RewardedAdapterWrapper = FullscreenAdapterWrapper<FullscreenAdEvent>

/**
 * Takes its network, revenue and payload fields directly from the bid context.
 */
internal class RewardedAdapterWrapperImpl(
    bidContext: BidContext,
    lifecycleTracker: AdLifecycleTracker,
    createAdapter: (CloudXRewardedAdapterListener) -> CloudXRewardedAdapter,
) : RewardedAdapterWrapper(
    bidContext.adUnitId, bidContext.bid.networkNameRaw, bidContext.bid.networkPlacement, bidContext.revenue, lifecycleTracker,
    bidContext.auctionPayload, bidContext.bidPayload, bidContext.arbiterAuctionPayload, bidContext.arbiterBidPayload,
), CloudXRewardedAdapterListener {

    // The adapter is created as soon as the wrapper exists, and its listener is this wrapper.
    override val adapter = createAdapter(this)

    // Identity mapping: every event, including Reward, is emitted.
    override fun toEvent(event: FullscreenAdEvent) = event

    // The only source of Reward; FullscreenAdManager turns it into onUserRewarded when the
    // listener is a CloudXRewardedListener.
    override fun onEligibleForReward() = emit(FullscreenAdEvent.Reward)
}

/**
 * Unlike InterstitialManager, there is no default timeout; the caller must pass one.
 */
internal class RewardedManager(
    adUnitId: String,
    adLoader: AdLoader<RewardedAdapterWrapper>,
    showConfirmationTimeoutMs: Long,
) : ManagedFullscreenAd<CloudXRewardedListener>(
    FullscreenAdManager<RewardedAdapterWrapper, FullscreenAdEvent>(
        "RewardedManager", adUnitId, CloudXAdFormat.REWARDED, adLoader, { this }, showConfirmationTimeoutMs,
    )
), CloudXRewardedAd

internal class RewardedManagerFactory(
    context: Context,
    private val appKey: String,
    private val config: Config,
    private val adapterFactories: AdapterFactories,
    private val sessionMetricsTracker: SessionMetricsTracker,
    private val tracker: EventTelemetryTracker,
    private val telemetryMetricsTracker: MetricsTelemetryTracker,
    private val bidSignalsProvider: BidSignalsProvider,
    private val realizedPriceFeed: RealizedPriceFeed? = null,
    private val neftaService: CXNeftaService? = null,
) {
    /**
     * Only the application context is kept, so renderer and network adapters made here never get
     * an Activity context.
     */
    private val appContext = context.applicationContext

    /** CloudX bids go to the renderer; a network without a rewarded factory fails to load. */
    private fun createAdapter(bidContext: BidContext, listener: CloudXRewardedAdapterListener): CloudXRewardedAdapter {
        val bid = bidContext.bid
        if (bid.adNetwork == AdNetwork.CloudX) {
            // Telemetry is labelled with the Rewarded ad type name and with this bid's auction id
            // and payload.
            val telemetryContext = buildRendererTelemetryContext(bid, bidContext.auctionId, AdType.Rewarded.name, bidContext.auctionPayload)
            // requireNotNull throws IllegalArgumentException when a CloudX bid has no creative
            // type.
            return adapterFactories.renderer.rewarded.create(
                appContext, bid.adm, listener, requireNotNull(bid.creativeType) { "CloudX bid missing creativeType -- should be filtered in jsonToBidResponse" },
                bid.playerConfig, MetricsRendererTelemetry(telemetryMetricsTracker, telemetryContext), bid.id, bid.adomain,
            )
        }
        // A network missing from rewardedInterstitials makes error throw IllegalStateException
        // inside the wrapper's constructor, so the exception reaches whatever called AdLoader's
        // createAdapter lambda.
        val factory = adapterFactories.rewardedInterstitials[bid.adNetwork]
            ?: error("No rewarded adapter for network ${bid.adNetwork.networkName}")
        // Other networks get the application context, an empty map and a tag made of the network's
        // string form followed by RewardedAdapter.
        return factory.create(
            CloudXAdapterParams(appContext, bidContext.adUnitId, bid.adm, bid.adapterExtras, mapOf(), listener, "${bid.adNetwork}RewardedAdapter")
        )
    }

    fun createRewardedManager(adUnit: Config.AdUnit.Rewarded, pubBidRequestExtrasProvider: () -> Map<String, Any?>): RewardedManager {
        // Each manager gets its own BidApi with this unit's response timeout and retry count.
        val bidApi = BidApi(
            appContext, config.auctionEndpointUrl, adUnit.bidResponseTimeoutMillis, adUnit.bidRequestMaxRetries,
            tracker, BidResponseOverrideLoaderFactory.create(appContext),
        )
        // NEFTA state is sent only when a service was passed to the factory.
        val auctionCoordinator = AuctionCoordinator(
            appKey, adUnit.id, adUnit.name, AdType.Rewarded, bidSignalsProvider, pubBidRequestExtrasProvider,
            neftaService, config.isArbiterEnabledFor(adUnit), bidApi, tracker, telemetryMetricsTracker,
        )
        // Every bid gets a fresh lifecycle tracker and wrapper, and the adapter is made when the
        // wrapper is constructed.
        val adLoader = AdLoader(
            adUnit.id, adUnit.name, auctionCoordinator, adUnit.adapterLoadTimeoutMillis, tracker, telemetryMetricsTracker, AdType.Rewarded,
            createAdapter = { bidContext ->
                val lifecycleTracker = AdLifecycleTracker(bidContext, sessionMetricsTracker, tracker, telemetryMetricsTracker, realizedPriceFeed)
                RewardedAdapterWrapperImpl(bidContext, lifecycleTracker) { listener -> createAdapter(bidContext, listener) }
            },
            isPostBidEnabled = config.isPostBidEnabledFor(adUnit),
        )
        // The show confirmation timeout comes from the unit's configuration rather than the 5000
        // ms default.
        return RewardedManager(adUnit.id, adLoader, adUnit.showConfirmationTimeoutMillis)
    }
}
