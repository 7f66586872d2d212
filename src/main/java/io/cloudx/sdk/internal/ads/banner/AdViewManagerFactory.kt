/*
 * Builds the ad loader of a banner or MREC unit and the wrapper around each bid's adapter.
 * createAdLoader puts a per-unit BidApi inside an AuctionCoordinator and gives AdLoader a lambda
 * that makes a lifecycle tracker and an AdViewAdapterWrapper for every bid. The wrapper's adapter
 * comes from createAdapter: the renderer for CloudX bids, or the network's banner factory
 * otherwise. The wrapper turns the adapter's listener calls into a load result, and into
 * impression and click events passed to the caller's onEvent.
 */
package io.cloudx.sdk.internal.ads.banner

import android.content.Context
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.adapter.CloudXAdViewAdapter
import io.cloudx.sdk.adapter.CloudXAdViewAdapterListener
import io.cloudx.sdk.adapter.CloudXAdapterParams
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.ads.AdLifecycleTracker
import io.cloudx.sdk.internal.ads.AdLoader
import io.cloudx.sdk.internal.ads.AdapterWrapper
import io.cloudx.sdk.internal.ads.AuctionCoordinator
import io.cloudx.sdk.internal.bid.BidApi
import io.cloudx.sdk.internal.bid.BidContext
import io.cloudx.sdk.internal.bid.BidResponseOverrideLoaderFactory
import io.cloudx.sdk.internal.bid.BidSignalsProvider
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.config.isArbiterEnabledFor
import io.cloudx.sdk.internal.config.isPostBidEnabledFor
import io.cloudx.sdk.internal.initialization.AdapterFactories
import io.cloudx.sdk.internal.realizedprice.RealizedPriceFeed
import io.cloudx.sdk.internal.renderer.MetricsRendererTelemetry
import io.cloudx.sdk.internal.renderer.buildRendererTelemetryContext
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.tracker.SessionMetricsTracker
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.toCloudXError
import kotlinx.coroutines.CompletableDeferred

/**
 * Only these two events reach onEvent; show and hide reports from the adapter are dropped.
 */
internal enum class AdViewEvent { Impression, Click }

/** One bid's banner or MREC adapter; [onEvent] may be called on any thread. A null adapter fails to load. */
internal class AdViewAdapterWrapper(
    override val adUnitId: String,
    override val networkNameRaw: String,
    override val networkPlacement: String?,
    override val revenue: Double,
    private val lifecycleTracker: AdLifecycleTracker,
    private val onEvent: (AdViewAdapterWrapper, AdViewEvent) -> Unit,
    createAdapter: (CloudXAdViewAdapterListener) -> CloudXAdViewAdapter?,
) : AdapterWrapper {
    private val logger = CXLogger.forComponent("AdViewAdapterWrapper")
    /**
     * Completed once, by whichever of onLoad or onLoadError comes first; a later report changes
     * nothing, because complete on a finished deferred has no effect.
     */
    private val loadResult = CompletableDeferred<CXResult<Unit>>()

    /**
     * The adapter is made while the wrapper is being constructed, after loadResult exists, so a
     * load report sent during creation still completes it.
     */
    private val adapter = createAdapter(object : CloudXAdViewAdapterListener {
        override fun onLoad() { loadResult.complete(CXResult.Success(Unit)) }
        override fun onLoadError(error: CloudXError) { loadResult.complete(CXResult.Failure(error)) }
        override fun onShow() {}
        override fun onHide() {}

        // The lifecycle tracker records the impression before onEvent sees it.
        override fun onImpression() {
            lifecycleTracker.onImpression()
            onEvent(this@AdViewAdapterWrapper, AdViewEvent.Impression)
        }

        override fun onClick() {
            lifecycleTracker.onClick()
            onEvent(this@AdViewAdapterWrapper, AdViewEvent.Click)
        }

        // Errors after load are only logged; they neither complete loadResult nor reach onEvent.
        override fun onError(error: CloudXError) = logger.w("$adUnitId: $networkNameRaw ad view error: $error")
    })

    /** Only valid after a successful load. */
    val view get() = adapter!!.view

    /**
     * A null adapter fails at once with ADAPTER_NOT_FOUND; otherwise this suspends until the
     * adapter reports, with no time limit of its own.
     */
    override suspend fun load(): CXResult<Unit> {
        adapter ?: return CloudXErrorCode.ADAPTER_NOT_FOUND.toCloudXError("No banner adapter for network $networkNameRaw").toFailure()
        adapter.load()
        return loadResult.await()
    }

    /**
     * Does nothing when no adapter was made.
     */
    override fun destroy() {
        adapter?.destroy()
    }
}

internal class AdViewManagerFactory(
    private val appKey: String,
    private val config: Config,
    private val adapterFactories: AdapterFactories,
    private val sessionMetricsTracker: SessionMetricsTracker,
    private val tracker: EventTelemetryTracker,
    private val telemetryMetricsTracker: MetricsTelemetryTracker,
    private val bidSignalsProvider: BidSignalsProvider,
    private val realizedPriceFeed: RealizedPriceFeed?,
) {
    /** CloudX bids go to the renderer with the ad view's own context, as its view joins that window. */
    private fun createAdapter(context: Context, bidContext: BidContext, isMrec: Boolean, listener: CloudXAdViewAdapterListener): CloudXAdViewAdapter? {
        val bid = bidContext.bid
        if (bid.adNetwork == AdNetwork.CloudX) {
            return adapterFactories.renderer.banner.create(
                context, bid.adm, listener, requireNotNull(bid.creativeType) { "CloudX bid missing creativeType -- should be filtered in jsonToBidResponse" }, isMrec,
                MetricsRendererTelemetry(telemetryMetricsTracker, buildRendererTelemetryContext(bid, bidContext.auctionId, bidContext.adType.name, bidContext.auctionPayload)),
                bid.id, bid.adomain,
            )
        }
        // Other networks get the application context, an empty map and a tag made of the network's
        // string form followed by BannerAdapter.
        val params = CloudXAdapterParams(context.applicationContext, bidContext.adUnitId, bid.adm, bid.adapterExtras, mapOf(), listener, "${bid.adNetwork}BannerAdapter")
        // A network with no banner factory yields null, which load then turns into
        // ADAPTER_NOT_FOUND.
        return adapterFactories.banners[bid.adNetwork]?.create(params, isMrec)
    }

    fun createAdLoader(
        context: Context, adUnit: Config.AdUnit, adType: AdType.AdView, pubBidRequestExtrasProvider: () -> Map<String, Any?>,
        onEvent: (AdViewAdapterWrapper, AdViewEvent) -> Unit,
    ): AdLoader<AdViewAdapterWrapper> {
        // The bid client uses the application context; the caller's context is kept only for
        // creating adapters.
        val appContext = context.applicationContext
        // Each loader gets its own BidApi with this unit's response timeout and retry count.
        val bidApi = BidApi(
            appContext, config.auctionEndpointUrl, adUnit.bidResponseTimeoutMillis, adUnit.bidRequestMaxRetries,
            tracker, BidResponseOverrideLoaderFactory.create(appContext),
        )
        // Ad-view auctions never carry NEFTA state, because null is passed here.
        val auctionCoordinator = AuctionCoordinator(
            appKey, adUnit.id, adUnit.name, adType, bidSignalsProvider, pubBidRequestExtrasProvider,
            neftaService = null, config.isArbiterEnabledFor(adUnit), bidApi, tracker, telemetryMetricsTracker,
        )
        // Every bid gets a fresh lifecycle tracker and wrapper. The MREC flag comes from adType,
        // and the adapter lambda captures the caller's context rather than the application
        // context.
        return AdLoader(
            adUnit.id, adUnit.name, auctionCoordinator, adUnit.adapterLoadTimeoutMillis, tracker, telemetryMetricsTracker, adType,
            createAdapter = { bidContext ->
                val lifecycleTracker = AdLifecycleTracker(bidContext, sessionMetricsTracker, tracker, telemetryMetricsTracker, realizedPriceFeed)
                AdViewAdapterWrapper(
                    bidContext.adUnitId, bidContext.bid.networkNameRaw, bidContext.bid.networkPlacement, bidContext.revenue, lifecycleTracker, onEvent,
                ) { listener -> createAdapter(context, bidContext, adType == AdType.AdView.MREC, listener) }
            },
            isPostBidEnabled = config.isPostBidEnabledFor(adUnit),
        )
    }
}
