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

internal enum class AdViewEvent { Impression, Click }

/**
 * One bid's banner or MREC adapter. Load completes on the adapter's load callback; impressions and
 * clicks are counted by the lifecycle tracker, then passed to [onEvent] from whatever thread the
 * adapter calls on. A null adapter (no factory for the network) fails to load.
 */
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
    private val loadResult = CompletableDeferred<CXResult<Unit>>()

    private val adapter = createAdapter(object : CloudXAdViewAdapterListener {
        override fun onLoad() {
            loadResult.complete(CXResult.Success(Unit))
        }

        override fun onLoadError(error: CloudXError) {
            loadResult.complete(CXResult.Failure(error))
        }

        override fun onShow() {}
        override fun onHide() {}

        override fun onImpression() {
            lifecycleTracker.onImpression()
            onEvent(this@AdViewAdapterWrapper, AdViewEvent.Impression)
        }

        override fun onClick() {
            lifecycleTracker.onClick()
            onEvent(this@AdViewAdapterWrapper, AdViewEvent.Click)
        }

        override fun onError(error: CloudXError) {
            logger.w("$adUnitId: $networkNameRaw ad view error: $error")
        }
    })

    /** Only valid after a successful load. */
    val view get() = adapter!!.view

    override suspend fun load(): CXResult<Unit> {
        val adapter = adapter
            ?: return CloudXErrorCode.ADAPTER_NOT_FOUND.toCloudXError("No banner adapter for network $networkNameRaw").toFailure()
        adapter.load()
        return loadResult.await()
    }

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
    /**
     * CloudX bids are drawn by the renderer (with the ad view's own context, as its view joins that
     * window); other networks by their banner factory, if any.
     */
    private fun createAdapter(
        context: Context,
        bidContext: BidContext,
        isMrec: Boolean,
        listener: CloudXAdViewAdapterListener,
    ): CloudXAdViewAdapter? {
        val bid = bidContext.bid
        if (bid.adNetwork == AdNetwork.CloudX) {
            return adapterFactories.renderer.banner.create(
                context = context,
                adm = bid.adm,
                listener = listener,
                creativeType = requireNotNull(bid.creativeType) { "CloudX bid missing creativeType -- should be filtered in jsonToBidResponse" },
                isMrec = isMrec,
                telemetry = MetricsRendererTelemetry(
                    tracker = telemetryMetricsTracker,
                    context = buildRendererTelemetryContext(bid, bidContext.auctionId, bidContext.adType.name, bidContext.auctionPayload),
                ),
                bidId = bid.id,
                bidAdomain = bid.adomain,
            )
        }
        val params = CloudXAdapterParams(
            appContext = context.applicationContext,
            placementName = bidContext.adUnitId,
            asset = bid.adm,
            adapterExtras = bid.adapterExtras,
            extraParams = mapOf(),
            listener = listener,
            adNetworkFullName = "${bid.adNetwork}BannerAdapter",
        )
        return adapterFactories.banners[bid.adNetwork]?.create(params, isMrec)
    }

    /**
     * The loader of one banner or MREC ad unit; [onEvent] gets each loaded ad's impressions and
     * clicks.
     */
    fun createAdLoader(
        context: Context,
        adUnit: Config.AdUnit,
        adType: AdType.AdView,
        pubBidRequestExtrasProvider: () -> Map<String, Any?>,
        onEvent: (AdViewAdapterWrapper, AdViewEvent) -> Unit,
    ): AdLoader<AdViewAdapterWrapper> {
        val appContext = context.applicationContext
        val bidApi = BidApi(
            context = appContext,
            endpointUrl = config.auctionEndpointUrl,
            bidResponseTimeout = adUnit.bidResponseTimeoutMillis,
            bidRequestMaxRetries = adUnit.bidRequestMaxRetries,
            eventTelemetryTracker = tracker,
            bidResponseOverrideLoader = BidResponseOverrideLoaderFactory.create(appContext),
        )
        val auctionCoordinator = AuctionCoordinator(
            appKey = appKey,
            adUnitId = adUnit.id,
            adUnitName = adUnit.name,
            adType = adType,
            bidSignalsProvider = bidSignalsProvider,
            pubBidRequestExtrasProvider = pubBidRequestExtrasProvider,
            neftaService = null,
            arbiterEnabled = config.isArbiterEnabledFor(adUnit),
            bidApi = bidApi,
            eventTrackers = tracker,
            metricsTrackers = telemetryMetricsTracker,
        )
        return AdLoader(
            adUnitId = adUnit.id,
            adUnitName = adUnit.name,
            auctionCoordinator = auctionCoordinator,
            adapterLoadTimeoutMillis = adUnit.adapterLoadTimeoutMillis,
            eventTrackers = tracker,
            metricsTrackers = telemetryMetricsTracker,
            adType = adType,
            createAdapter = { bidContext ->
                AdViewAdapterWrapper(
                    adUnitId = bidContext.adUnitId,
                    networkNameRaw = bidContext.bid.networkNameRaw,
                    networkPlacement = bidContext.bid.networkPlacement,
                    revenue = bidContext.revenue,
                    lifecycleTracker = AdLifecycleTracker(
                        bidContext,
                        sessionMetricsTracker,
                        tracker,
                        telemetryMetricsTracker,
                        realizedPriceFeed,
                    ),
                    onEvent = onEvent,
                ) { listener ->
                    createAdapter(context, bidContext, adType == AdType.AdView.MREC, listener)
                }
            },
            isPostBidEnabled = config.isPostBidEnabledFor(adUnit),
        )
    }
}
