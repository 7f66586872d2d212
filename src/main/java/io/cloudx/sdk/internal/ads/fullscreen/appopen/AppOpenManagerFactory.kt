/*
 * Builds one AppOpenManager per app-open ad unit by wiring a BidApi, an AuctionCoordinator and an
 * AdLoader. The loader wraps each winning bid in an AppOpenAdapterWrapperImpl. When that wrapper
 * supplies its listener, createAdapter chooses the network adapter. A non-CloudX network with a
 * registered app-open factory gets its native adapter. Every other case falls back to an
 * interstitial adapter wrapped in InterstitialBackedAppOpenAdapter. That interstitial comes from
 * the CloudX renderer for CloudX bids, from the network's interstitial factory, or, when none is
 * registered, from a FailedInterstitialAdapter that reports INTERNAL_ERROR.
 */
package io.cloudx.sdk.internal.ads.fullscreen.appopen

import android.content.Context
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.adapter.CloudXAppOpenAdapter
import io.cloudx.sdk.adapter.CloudXAppOpenAdapterFactory
import io.cloudx.sdk.adapter.CloudXAppOpenAdapterListener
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
import io.cloudx.sdk.toCloudXError

internal class AppOpenManagerFactory(
    context: Context,
    private val appKey: String,
    private val config: Config,
    private val adapterFactories: AdapterFactories,
    private val sessionMetricsTracker: SessionMetricsTracker,
    private val eventTelemetryTracker: EventTelemetryTracker,
    private val metricsTelemetryTracker: MetricsTelemetryTracker,
    private val bidSignalsProvider: BidSignalsProvider,
    private val realizedPriceFeed: RealizedPriceFeed? = null,
    private val neftaService: CXNeftaService? = null,
) {
    /**
     * Adapters receive the application context rather than the constructor's context, so any
     * Activity passed in is not held by the factory.
     */
    private val appContext = context.applicationContext

    /**
     * Network app-open adapter when one exists for a non-CloudX bid; otherwise wraps
     * [createInterstitialAdapter] for the same [adUnitName] and [listener].
     */
    private fun createAdapter(
        bidContext: BidContext,
        adUnitName: String,
        listener: CloudXAppOpenAdapterListener,
    ): CloudXAppOpenAdapter {
        val bidResponse = bidContext.bid
        val adNetwork = bidResponse.adNetwork

        // A missing entry gives null, which selects the interstitial fallback.
        val appOpenFactory: CloudXAppOpenAdapterFactory? =
            adapterFactories.appOpens[adNetwork]

        // CloudX bids always take the interstitial path, even if appOpens has a CloudX entry. A
        // network with only an interstitial factory also lands there, wrapped as app-open.
        if (adNetwork != AdNetwork.CloudX && appOpenFactory != null) {
            return appOpenFactory.create(
                AdapterParamsFactory.createAppOpenParams(
                    appContext = appContext,
                    placementName = bidContext.adUnitId,
                    asset = bidResponse.adm,
                    adapterExtras = bidResponse.adapterExtras,
                    extraParams = mapOf(),
                    listener = listener,
                    adNetworkFullName = "${adNetwork}AppOpenAdapter",
                )
            )
        }

        // The app-open listener is converted with asInterstitialAdapterListener, so interstitial
        // callbacks reach the wrapper's app-open listener.
        return InterstitialBackedAppOpenAdapter(
            interstitialAdapter = createInterstitialAdapter(
                bidContext = bidContext,
                adUnitName = adUnitName,
                listener = listener.asInterstitialAdapterListener(),
            ),
        )
    }

    private fun createInterstitialAdapter(
        bidContext: BidContext,
        adUnitName: String,
        listener: CloudXInterstitialAdapterListener,
    ): CloudXInterstitialAdapter {
        val bidResponse = bidContext.bid
        val adNetwork = bidResponse.adNetwork

        // CloudX bids use the built-in renderer. A null creativeType throws
        // IllegalArgumentException from requireNotNull. Renderer telemetry is tagged with the
        // AppOpen format name, not an interstitial one.
        if (adNetwork == AdNetwork.CloudX) {
            return adapterFactories.renderer.interstitial.create(
                appContext,
                bidResponse.adm,
                listener,
                requireNotNull(bidResponse.creativeType) { "CloudX bid missing creativeType -- should be filtered in jsonToBidResponse" },
                bidResponse.playerConfig,
                MetricsRendererTelemetry(
                    tracker = metricsTelemetryTracker,
                    context = buildRendererTelemetryContext(
                        bidResponse = bidResponse,
                        auctionId = bidContext.auctionId,
                        adFormat = AdType.AppOpen.name,
                        auctionPayload = bidContext.auctionPayload,
                    ),
                ),
                bidResponse.id,
                bidResponse.adomain,
            )
        }

        // These params are built before the factory lookup and are used only when an interstitial
        // factory exists for the network.
        val adapterParams = AdapterParamsFactory.createInterstitialParams(
            appContext = appContext,
            placementName = bidContext.adUnitId,
            asset = bidResponse.adm,
            adapterExtras = bidResponse.adapterExtras,
            extraParams = mapOf(),
            listener = listener,
            adNetworkFullName = "${adNetwork}InterstitialAdapter",
        )

        // A missing interstitial factory does not throw. It returns a FailedInterstitialAdapter
        // holding the listener and an INTERNAL_ERROR that names the network.
        val interstitialFactory = adapterFactories.interstitials[adNetwork]
            ?: return FailedInterstitialAdapter(
                listener,
                CloudXErrorCode.INTERNAL_ERROR.toCloudXError("No app-open or interstitial adapter for network ${adNetwork.networkName}"),
            )
        return interstitialFactory
            .create(adapterParams)
    }

    /**
     * Each call creates its own override loader, BidApi, AuctionCoordinator and AdLoader, so
     * managers for different ad units share no auction or loading state. Only the constructor's
     * trackers, providers and feeds are shared. Timeouts and retries come from the given ad unit.
     */
    fun createAppOpenManager(
        adUnit: Config.AdUnit.AppOpen,
        pubBidRequestExtrasProvider: () -> Map<String, Any?>,
    ): AppOpenManager {
        val bidResponseOverrideLoader = BidResponseOverrideLoaderFactory.create(context = appContext)
        val biddingApi = BidApi(
            endpointUrl = config.auctionEndpointUrl,
            bidResponseTimeout = adUnit.bidResponseTimeoutMillis,
            bidRequestMaxRetries = adUnit.bidRequestMaxRetries,
            eventTelemetryTracker = eventTelemetryTracker,
            bidResponseOverrideLoader = bidResponseOverrideLoader,
            context = appContext,
        )
        // The arbiter and post-bid flags are read once here as plain Booleans. Config changes made
        // after creation do not reach this manager.
        val arbiterEnabled = config.isArbiterEnabledFor(adUnit)
        val auctionCoordinator = AuctionCoordinator(
            appKey = appKey,
            adUnitId = adUnit.id,
            adUnitName = adUnit.name,
            adType = AdType.AppOpen,
            bidSignalsProvider = bidSignalsProvider,
            pubBidRequestExtrasProvider = pubBidRequestExtrasProvider,
            neftaService = neftaService,
            arbiterEnabled = arbiterEnabled,
            bidApi = biddingApi,
            eventTrackers = eventTelemetryTracker,
            metricsTrackers = metricsTelemetryTracker,
        )

        val postBidEnabled = config.isPostBidEnabledFor(adUnit)
        // The createAdapter lambda runs per bid context. Every wrapper gets a new
        // AdLifecycleTracker for that bid. Its trailing lambda takes the wrapper's listener and
        // calls createAdapter with this ad unit's name.
        val adLoader = AdLoader(
            adUnitId = adUnit.id,
            adUnitName = adUnit.name,
            auctionCoordinator = auctionCoordinator,
            adapterLoadTimeoutMillis = adUnit.adapterLoadTimeoutMillis,
            eventTrackers = eventTelemetryTracker,
            metricsTrackers = metricsTelemetryTracker,
            adType = AdType.AppOpen,
            createAdapter = { bidContext ->
                AppOpenAdapterWrapperImpl(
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
            isPostBidEnabled = postBidEnabled,
        )

        // The ad unit's showConfirmationTimeoutMillis replaces the FullscreenAdManager default
        // that AppOpenManager would otherwise use.
        return AppOpenManager(adUnit.id, adLoader, adUnit.showConfirmationTimeoutMillis)
    }
}
