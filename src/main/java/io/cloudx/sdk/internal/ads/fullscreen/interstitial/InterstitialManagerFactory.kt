/*
 * Builds one interstitial manager per configured ad unit by chaining a bid client, an auction
 * coordinator and an ad loader. The factory holds the app context and the session, event and
 * metrics trackers, and every manager it creates shares them. Each createInterstitialManager call
 * builds a fresh BidApi, AuctionCoordinator and AdLoader for its ad unit. For each bid the loader
 * handles, the loader's createAdapter lambda wraps that bid in an InterstitialAdapterWrapperImpl,
 * and the wrapper later builds the real adapter through createAdapter once it supplies its
 * listener.
 */
package io.cloudx.sdk.internal.ads.fullscreen.interstitial

import android.content.Context
import io.cloudx.sdk.adapter.CloudXInterstitialAdapter
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterListener
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.adapter.AdapterParamsFactory
import io.cloudx.sdk.internal.ads.AdLifecycleTracker
import io.cloudx.sdk.internal.ads.AdLoader
import io.cloudx.sdk.internal.ads.AuctionCoordinator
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
 * realizedPriceFeed and neftaService default to null, and both are passed on unchanged to the
 * lifecycle tracker and the coordinator.
 */
internal class InterstitialManagerFactory(
    context: Context,
    private val appKey: String,
    private val config: Config,
    private val adapterFactories: AdapterFactories,
    private val sessionMetricsTracker: SessionMetricsTracker,
    private val eventTelemetryTracker: EventTelemetryTracker,
    private val metricsTelemetryTracker: MetricsTelemetryTracker,
    private val bidSignalsProvider: BidSignalsProvider,
    private val realizedPriceFeed: RealizedPriceFeed? = null,
    private val neftaService: CXNeftaService? = null
) {
    /**
     * Only the application context is kept, so the caller's context (for example an Activity) is
     * not retained by the factory, BidApi or adapters.
     */
    private val appContext = context.applicationContext

    // CloudX bids are rendered by the built-in renderer; other networks go through their adapter factory.
    private fun createAdapter(
        bidContext: BidContext,
        adUnitName: String,
        listener: CloudXInterstitialAdapterListener
    ): CloudXInterstitialAdapter {
        // Routing depends only on the bid's network. A CloudX bid never reaches the
        // adapterFactories.interstitials lookup below.
        if (bidContext.bid.adNetwork == AdNetwork.CloudX) {
            // A CloudX bid without creativeType fails here with IllegalArgumentException instead
            // of rendering. The telemetry context is built from the bid, its auction id, the type
            // name of AdType.Interstitial and the auction payload.
            return adapterFactories.renderer.interstitial.create(
                context = appContext,
                adm = bidContext.bid.adm,
                listener = listener,
                creativeType = bidContext.bid.creativeType
                    ?: throw IllegalArgumentException("CloudX bid missing creativeType -- should be filtered in jsonToBidResponse"),
                playerConfig = bidContext.bid.playerConfig,
                telemetry = MetricsRendererTelemetry(
                    tracker = metricsTelemetryTracker,
                    context = buildRendererTelemetryContext(bidContext.bid, bidContext.auctionId, AdType.Interstitial.name, bidContext.auctionPayload),
                ),
                bidId = bidContext.bid.id,
                bidAdomain = bidContext.bid.adomain,
            )
        }
        // extraParams is always empty on this path. The tag is the network name plus
        // "InterstitialAdapter".
        val params = AdapterParamsFactory.createInterstitialParams(
            appContext = appContext,
            placementName = bidContext.adUnitId,
            asset = bidContext.bid.adm,
            adapterExtras = bidContext.bid.adapterExtras,
            extraParams = emptyMap(),
            listener = listener,
            adNetworkFullName = "${bidContext.bid.adNetwork}InterstitialAdapter",
        )
        // The `!!` throws NullPointerException when no interstitial factory is registered for the
        // bid's network, so every network that can win a bid needs an entry in this map.
        return adapterFactories.interstitials[bidContext.bid.adNetwork]!!.create(params)
    }

    /**
     * Each call returns an independent manager, and calling it twice for one ad unit gives two
     * separate loaders and bid clients. The extras provider is passed on as a function without
     * being called here, so the coordinator reads the extras whenever it invokes it.
     */
    fun createInterstitialManager(
        adUnit: Config.AdUnit.Interstitial,
        pubBidRequestExtrasProvider: () -> Map<String, Any>
    ): InterstitialManager {
        // One AdType value is shared by the coordinator and the loader, so both report the same
        // type.
        val adType = AdType.Interstitial

        // The bid client takes its timeout and retry limit from this ad unit, and the auction
        // endpoint from the global config.
        val api = BidApi(
            appContext,
            config.auctionEndpointUrl,
            adUnit.bidResponseTimeoutMillis,
            adUnit.bidRequestMaxRetries,
            eventTelemetryTracker,
            BidResponseOverrideLoaderFactory.create(appContext)
        )

        // The arbiter and post-bid flags are read from config once, when the manager is built. The
        // createAdapter lambda gives each bid its own wrapper and its own AdLifecycleTracker, and
        // the wrapper carries the bid's revenue and payloads.
        val adLoader = AdLoader(
            adUnitId = adUnit.id,
            adUnitName = adUnit.name,
            auctionCoordinator = AuctionCoordinator(
                appKey = appKey,
                adUnitId = adUnit.id,
                adUnitName = adUnit.name,
                adType = adType,
                bidSignalsProvider = bidSignalsProvider,
                pubBidRequestExtrasProvider = pubBidRequestExtrasProvider,
                neftaService = neftaService,
                arbiterEnabled = config.isArbiterEnabledFor(adUnit),
                bidApi = api,
                eventTrackers = eventTelemetryTracker,
                metricsTrackers = metricsTelemetryTracker,
            ),
            adapterLoadTimeoutMillis = adUnit.adapterLoadTimeoutMillis,
            eventTrackers = eventTelemetryTracker,
            metricsTrackers = metricsTelemetryTracker,
            adType = adType,
            createAdapter = { bidContext ->
                InterstitialAdapterWrapperImpl(
                    adUnitId = bidContext.adUnitId,
                    networkNameRaw = bidContext.bid.networkNameRaw,
                    networkPlacement = bidContext.bid.networkPlacement,
                    revenue = bidContext.revenue,
                    lifecycleTracker = AdLifecycleTracker(
                        bidContext,
                        sessionMetricsTracker,
                        eventTelemetryTracker,
                        metricsTelemetryTracker,
                        realizedPriceFeed,
                    ),
                    auctionPayload = bidContext.auctionPayload,
                    bidPayload = bidContext.bidPayload,
                    arbiterAuctionPayload = bidContext.arbiterAuctionPayload,
                    arbiterBidPayload = bidContext.arbiterBidPayload,
                ) { listener ->
                    createAdapter(bidContext, adUnit.name, listener)
                }
            },
            isPostBidEnabled = config.isPostBidEnabledFor(adUnit),
        )

        // The ad unit's show-confirmation timeout becomes the manager's callback timeout.
        return InterstitialManager(
            adUnitId = adUnit.id,
            adLoader = adLoader,
            callbackTimeoutMillis = adUnit.showConfirmationTimeoutMillis,
        )
    }
}
