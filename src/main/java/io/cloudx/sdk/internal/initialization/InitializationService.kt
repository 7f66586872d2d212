/*
 * Builds the SDK's runtime context in a fixed order and returns it as a CXResult. First it creates
 * the privacy service, the clock and the config service, and resolves the config. Then it sets up
 * logging, event, crash, metrics and remote-log telemetry, privacy forwarding and adapters, and
 * finally the optional ILRD, NEFTA and arbiter services and the five ad manager factories. One
 * sdkBlockProvider, trustedClock, EventTelemetryTracker, MetricsTelemetryTracker and
 * realizedPriceStore are created once and shared by many consumers. A config or adapter failure
 * comes back as a Failure value, while a thrown exception wipes the config cache and is rethrown.
 */
package io.cloudx.sdk.internal.initialization

import android.content.Context
import io.cloudx.sdk.CloudXLogLevel
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.CXSdkContext
import io.cloudx.sdk.internal.LogcatHandler
import io.cloudx.sdk.internal.ads.AdLoader
import io.cloudx.sdk.internal.ads.banner.AdViewManagerFactory
import io.cloudx.sdk.internal.ads.fullscreen.appopen.AppOpenManagerFactory
import io.cloudx.sdk.internal.ads.fullscreen.interstitial.InterstitialManagerFactory
import io.cloudx.sdk.internal.ads.fullscreen.rewarded.RewardedManagerFactory
import io.cloudx.sdk.internal.ads.nativead.NativeManagerFactory
import io.cloudx.sdk.internal.advertisingid.AdvertisingIdProvider
import io.cloudx.sdk.internal.arbiter.ArbiterApi
import io.cloudx.sdk.internal.arbiter.ArbiterRequestProvider
import io.cloudx.sdk.internal.arbiter.ArbiterService
import io.cloudx.sdk.internal.bid.AdapterBidRequestExtrasCollector
import io.cloudx.sdk.internal.bid.BidSignalsProvider
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.config.ConfigService
import io.cloudx.sdk.internal.deviceinfo.DeviceInfoProvider
import io.cloudx.sdk.internal.ilrd.IlrdService
import io.cloudx.sdk.internal.ilrd.IlrdTracker
import io.cloudx.sdk.internal.ilrd.provider.ApplovinIlrd
import io.cloudx.sdk.internal.ilrd.provider.IlrdProvider
import io.cloudx.sdk.internal.ilrd.provider.LevelPlayIlrd
import io.cloudx.sdk.internal.ilrd.provider.PublisherReportedIlrd
import io.cloudx.sdk.internal.nefta.CXNeftaApi
import io.cloudx.sdk.internal.nefta.CXNeftaRequestProvider
import io.cloudx.sdk.internal.nefta.CXNeftaService
import io.cloudx.sdk.internal.nefta.CXNeftaStateRepository
import io.cloudx.sdk.internal.privacy.AdapterPrivacyForwarder
import io.cloudx.sdk.internal.privacy.PrivacyService
import io.cloudx.sdk.internal.realizedprice.RealizedPriceFeed
import io.cloudx.sdk.internal.realizedprice.RealizedPriceStore
import io.cloudx.sdk.internal.realizedprice.SharedPrefsRealizedPriceStore
import io.cloudx.sdk.internal.remotelog.RemoteLogHandler
import io.cloudx.sdk.internal.store.CXPendingEventStore
import io.cloudx.sdk.internal.telemetry.CrashTelemetryApi
import io.cloudx.sdk.internal.telemetry.CrashTelemetryTracker
import io.cloudx.sdk.internal.telemetry.EventTelemetryApi
import io.cloudx.sdk.internal.telemetry.EventTelemetryEndpoints
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryApi
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.telemetry.PendingTelemetryEvent
import io.cloudx.sdk.internal.telemetry.RemoteLogTelemetryApi
import io.cloudx.sdk.internal.telemetry.RemoteLogTelemetryTracker
import io.cloudx.sdk.internal.telemetry.TelemetryMetricsCollector
import io.cloudx.sdk.internal.testing.CXDebugConfig
import io.cloudx.sdk.internal.time.TrustedClock
import io.cloudx.sdk.internal.tracker.SessionMetricsTracker
import io.cloudx.sdk.internal.tracker.crash.CrashReportingService
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess
import io.cloudx.sdk.internal.wire.v2.SDKBlockProvider
import java.io.File
import java.util.concurrent.CancellationException

/**
 * Runs one initialization pass per initialize call. The adapter initializer is a constructor
 * parameter with a default instance, so a different AdapterInitializerService can be passed in.
 */
internal class InitializationService(
    private val adapterService: AdapterInitializerService = AdapterInitializerService(),
) {
    /**
     * Logger tagged for this component, used for progress and feature-enabled messages.
     */
    private val logger = CXLogger.forComponent("InitializationService")

    /**
     * Public entry point that builds the services the config depends on and then delegates to the
     * private overload. Only the first return path yields a result, so callers see either a
     * CXResult or an exception from the overload.
     */
    suspend fun initialize(
        context: Context,
        appKey: String,
        pluginVersion: String? = null,
        onConfigServiceCreated: (ConfigService) -> Unit = {},
    ): CXResult<CXSdkContext> {
        // Every component below is given this application context rather than the context passed
        // in.
        val appContext = context.applicationContext

        val privacyService = PrivacyService(appContext)
        val trustedClock = TrustedClock()
        val configService = ConfigService.create(
            context = appContext,
            appKey = appKey,
            pluginVersion = pluginVersion,
            privacyService = privacyService,
            trustedClock = trustedClock,
        )
        // The callback runs before the try block, so the caller gets the ConfigService even if
        // later steps fail. An exception thrown by the callback itself escapes without the cache
        // wipe below.
        onConfigServiceCreated(configService)

        return try {
            // Fetched inside the try, so a failure here also wipes the config cache.
            val deviceInfoProvider = DeviceInfoProvider.instance(appContext)
            initialize(
                appContext = appContext,
                deviceInfoProvider = deviceInfoProvider,
                appKey = appKey,
                pluginVersion = pluginVersion,
                trustedClock = trustedClock,
                configService = configService,
            )
        } catch (e: CancellationException) {
            // Cancellation is rethrown before the generic catch, so a cancelled coroutine does not
            // wipe the config cache; kotlinx.coroutines aliases its CancellationException to this
            // JVM class.
            throw e
        } catch (e: Exception) {
            // runCatching keeps an error from wipeCache from hiding the original exception, which
            // is rethrown on the next line.
            runCatching { configService.wipeCache() }
            throw e
        }
    }

    /**
     * Performs the ordered setup once the ConfigService exists. Each numbered step relies on
     * objects built by earlier steps, for example the event tracker that adapter setup reports
     * errors to.
     */
    private suspend fun initialize(
        appContext: Context,
        deviceInfoProvider: DeviceInfoProvider,
        appKey: String,
        pluginVersion: String? = null,
        trustedClock: TrustedClock,
        configService: ConfigService,
    ): CXResult<CXSdkContext> {
        // Handlers are reset before anything is logged, so the handler set starts fresh for this
        // pass and the remote log handler below is added to that set.
        CXLogger.resetHandlers()
        logger.i("Starting SDK initialization with appKey: $appKey")

        // 1. Resolve config.
        val configResult = configService.resolveConfig()
        // A config failure is returned as a value, not thrown, so the outer catch does not run and
        // the cache is not wiped on this path.
        if (configResult is CXResult.Failure) {
            return configResult.error.toFailure()
        }
        // Safe to unwrap because the Failure case returned above.
        val config = configResult.requireSuccess()

        // Enable logcat handler and/or test mode based on deviceConfig
        val configPayload = config.configPayload
        // A debug flag can only raise logcat to VERBOSE; when it is false the current level is
        // left unchanged.
        if (config.deviceConfig.debug) {
            LogcatHandler.setMinLevel(CloudXLogLevel.VERBOSE)
            logger.d("Debug logging enabled via deviceConfig")
        }
        // Any non-zero value turns on test mode, so test=1 and test=2 both give true, and only 0
        // gives false.
        val isTestMode = config.deviceConfig.test != 0
        if (isTestMode) {
            // forceTestMode is only logged here; isTestMode is computed from deviceConfig.test
            // alone.
            logger.d("Test mode enabled via deviceConfig (test=${config.deviceConfig.test}, forceTestMode=${CXDebugConfig.forceTestMode})")
        }

        // 2. Fetch DeviceInfo
        deviceInfoProvider.deviceInfo

        // 2a. Build the SDK block shared by the telemetry trackers
        val sdkBlockProvider = SDKBlockProvider(appContext, pluginVersion = pluginVersion)
        // The built block is used only by the crash tracker, while the other trackers and
        // providers receive sdkBlockProvider itself.
        val block = sdkBlockProvider.create()

        // 3. Initialize EventTelemetryTracker and CrashReportingService (needed for adapter error tracking).
        val telemetryEventsConfig = config.telemetryEventsConfig
        // Built before adapters because it is passed to adapter setup and ILRD as their error
        // tracker. The retry delay converts seconds to milliseconds, so retryBaseDelaySeconds 1.5
        // gives 1500 ms. Pending events persist in a JSONL file capped at
        // maxPendingStoreSizeBytes.
        val tracker = EventTelemetryTracker(
            sdkBlockProvider = sdkBlockProvider,
            configPayload = configPayload,
            endpoints = EventTelemetryEndpoints.create(config),
            api = EventTelemetryApi(
                context = appContext,
                appKey = appKey,
                maxRetries = telemetryEventsConfig.maxRetries,
                initialRetryDelayMs = (telemetryEventsConfig.retryBaseDelaySeconds * 1000).toLong(),
            ),
            pendingStore = CXPendingEventStore(
                file = File(appContext.filesDir, "cloudx_pending_telemetry_events.jsonl"),
                encode = { it.toJsonLine() },
                decode = { PendingTelemetryEvent.fromJsonLine(it) },
                maxStoreSizeBytes = telemetryEventsConfig.maxPendingStoreSizeBytes,
            ),
            trustedClock = trustedClock,
            oncePerAuctionEvents = telemetryEventsConfig.oncePerAuctionEvents,
        )

        // One session tracker is shared by the bid signals provider and all ad manager factories.
        val sessionMetricsTracker = SessionMetricsTracker()
        // Retry any pending events from previous session
        tracker.retryPendingEvents()

        // Send init event
        tracker.trackInit()

        // Setup in-app crash reporting
        val crashTelemetryTracker = CrashTelemetryTracker.create(
            appContext = appContext,
            payload = block,
            configPayload = configPayload,
            sdkCrashEndpoint = config.sdkCrashEndpointUrl,
            api = CrashTelemetryApi(appContext, appKey),
            trustedClock = trustedClock,
        )
        // The handler is registered before pending crashes are sent, so a crash during that send
        // can still be captured.
        val crashReportingService = CrashReportingService(crashTelemetryTracker)
        crashReportingService.registerSdkCrashHandler()
        crashReportingService.sendPendingCrash()

        // Setup telemetry metrics tracker
        val telemetryMetricsTracker = MetricsTelemetryTracker(
            sdkBlockProvider = sdkBlockProvider,
            configPayload = configPayload,
            sdkMetricsEndpoint = config.sdkMetricsEndpointUrl,
            api = MetricsTelemetryApi(appContext, appKey),
            config = config.telemetryMetricsConfig,
            trustedClock = trustedClock,
        )
        // The tracker is attached to the shared collector instance.
        TelemetryMetricsCollector.instance.attachTracker(telemetryMetricsTracker)

        // Setup remote log transport if configured and endpoint present
        val sdkLogEndpoint = config.sdkLogEndpointUrl
        val remoteLogConfig = config.remoteLogConfig
        // Remote logging needs both a remoteLogConfig and an endpoint; if either is null, no
        // RemoteLogHandler is added and logs stay local.
        if (remoteLogConfig != null && sdkLogEndpoint != null) {
            val remoteLogTelemetryTracker = RemoteLogTelemetryTracker(
                sdkBlockProvider = sdkBlockProvider,
                configPayload = configPayload,
                sdkLogEndpoint = sdkLogEndpoint,
                api = RemoteLogTelemetryApi(appContext, appKey),
                config = config.telemetryLogsConfig,
                trustedClock = trustedClock,
            )
            val logHandler = RemoteLogHandler(
                config = remoteLogConfig,
                telemetryLogsTracker = remoteLogTelemetryTracker,
            )
            CXLogger.addHandler(logHandler)
        }

        // 3. Delete the cloudx database and its side files if present
        appContext.getDatabasePath("cloudx").let { cloudxDb ->
            if (cloudxDb.exists()) {
                // Removes the database file and, only when it exists, its -shm, -wal and -journal
                // companions. The boolean results of delete are ignored, so a file that cannot be
                // deleted does not stop initialization.
                cloudxDb.delete()
                File(cloudxDb.path + "-shm").delete()
                File(cloudxDb.path + "-wal").delete()
                File(cloudxDb.path + "-journal").delete()
            }
        }

        // 3b. Delete stale pending-store files
        File(appContext.filesDir, "cloudx_pending_winloss.jsonl").delete()
        // These two files are only deleted here. If they are absent, delete returns false and
        // nothing happens.
        File(appContext.filesDir, "cloudx_pending_tracking.jsonl").delete()

        // 4. Start listening for privacy changes and push initial state to adapters.
        val privacyForwarder =
            AdapterPrivacyForwarder(
                context = appContext,
                metricsTracker = telemetryMetricsTracker,
            )
        // Listening starts before the initial push, so a privacy change that arrives between the
        // two calls is still seen by the forwarder.
        privacyForwarder.startListening()
        privacyForwarder.pushToAdapters()

        // 5. Resolve and initialize adapters.
        val readinessRegistry = AdapterReadinessRegistry()
        // The registry is filled during adapter setup and later read by the bid request extras
        // collector, so both must get the same instance.
        val adapterResult = adapterService.resolveAndInitialize(
            context = appContext,
            bidderConfigs = config.bidders,
            metricsTracker = telemetryMetricsTracker,
            errorTracker = tracker,
            readinessRegistry = readinessRegistry,
            testMode = isTestMode,
        )
        // On adapter failure the forwarder stops, handlers reset and the config cache is wiped
        // before the Failure is returned. Telemetry already sent, the crash handler, the metrics
        // attachment and the deleted files stay as they are.
        if (adapterResult is CXResult.Failure) {
            // Roll back what was set up so far
            privacyForwarder.stopListening()
            CXLogger.resetHandlers()
            configService.wipeCache()
            return adapterResult
        }
        // Safe to unwrap because the Failure case returned above.
        val adapterFactories = adapterResult.requireSuccess()

        // 6. Realized-price plumbing: shared store + override feed.
        val realizedPriceStore: RealizedPriceStore = SharedPrefsRealizedPriceStore.from(appContext)
        // The feed is passed to every ad manager factory and to CXSdkContext.
        val realizedPriceFeed: RealizedPriceFeed = RealizedPriceFeed(realizedPriceStore)

        // 7. Initialize ILRD tracking — gated on sdkAdRevenueEndpointUrl (null = feature off).
        val ilrdTracker: IlrdTracker? =
            if (config.sdkAdRevenueEndpointUrl != null) {
                // A non-null endpoint URL is the only switch for ILRD; its value is not passed to
                // any component built here.
                logger.i("adRevenue (ILRD) tracking enabled")
                // The same instance is registered as the PublisherReported provider and passed as
                // the tracker's registration, so publisher reports reach the service through it.
                val publisherReportedIlrd = PublisherReportedIlrd()
                val ilrdService = IlrdService(
                    mapOf(
                        IlrdProvider.Platform.AppLovin to ApplovinIlrd(appContext, config.accountName),
                        IlrdProvider.Platform.LevelPlay to LevelPlayIlrd(),
                        IlrdProvider.Platform.PublisherReported to publisherReportedIlrd,
                    )
                )
                // The tracker listens to AdLoader.auctionResults, and errors it hits go to the
                // shared event tracker.
                IlrdTracker(
                    ilrdService = ilrdService,
                    errorTracker = tracker,
                    auctionResults = AdLoader.auctionResults,
                    registration = publisherReportedIlrd,
                )
            } else {
                null
            }

        // 8. Initialize NEFTA service when neftaInitUrl is configured.
        val neftaService: CXNeftaService? = config.neftaInitUrl?.let { neftaInitUrl ->
            val neftaStateRepository = CXNeftaStateRepository.create(appContext)
            val neftaRequestProvider = CXNeftaRequestProvider(
                context = appContext,
                initCountry = config.country,
            )
            // The API is bound to the configured init URL; the request provider gets the country
            // from config.
            val neftaApi = CXNeftaApi(appContext, neftaInitUrl)
            CXNeftaService(
                stateRepository = neftaStateRepository,
                requestProvider = neftaRequestProvider,
                api = neftaApi,
            )
        }

        // 9. Initialize arbiter service if endpoint configured
        val arbiterService = config.arbiterEndpointUrl?.let { endpoint ->
            logger.i("Arbiter enabled: $endpoint")
            // Built only when arbiterEndpointUrl is non-null. The request provider reuses the
            // shared block provider, config payload and realized-price store, and the API timeout
            // comes from arbiterTimeoutMs.
            ArbiterService(
                appKey = appKey,
                api = ArbiterApi(context = appContext, endpoint = endpoint, timeoutMs = config.arbiterTimeoutMs),
                requestProvider = ArbiterRequestProvider(sdkBlockProvider, configPayload, realizedPriceStore),
            )
        }

        // 10. Create ad managers
        // Adapter-declared bid request extras.
        // Timeout per adapter comes from the bidder entry's bidRequestExtrasTimeoutMs.
        // bidderTimeoutsMs contains only bidders that declare bidRequestExtrasTimeoutMs. For
        // example, bidders a(300) and b(null) give a map with just a to 300. bidderInitData
        // contains an entry for every bidder.
        val bidRequestExtrasCollector = AdapterBidRequestExtrasCollector(
            context = appContext,
            providers = adapterFactories.adapterBidRequestExtrasProviders,
            readinessRegistry = readinessRegistry,
            bidderInitData = config.bidders.mapValues { it.value.initData },
            bidderTimeoutsMs = config.bidders
                .mapNotNull { (network, bidder) ->
                    bidder.bidRequestExtrasTimeoutMs?.let { network to it }
                }
                .toMap(),
            telemetryMetricsTracker = telemetryMetricsTracker,
        )
        // One BidSignalsProvider is shared by all five factories, so they draw on the same session
        // metrics, extras collector and realized-price store.
        val factories = createAdFactories(
            appContext = appContext,
            appKey = appKey,
            config = config,
            adapterFactories = adapterFactories,
            sessionMetricsTracker = sessionMetricsTracker,
            tracker = tracker,
            telemetryMetricsTracker = telemetryMetricsTracker,
            bidSignalsProvider = BidSignalsProvider(
                sessionMetricsTracker = sessionMetricsTracker,
                sdkBlockProvider = sdkBlockProvider,
                bidRequestExtrasCollector = bidRequestExtrasCollector,
                configPayload = configPayload,
                deviceInfoProvider = DeviceInfoProvider.instance(appContext),
                advertisingIdProvider = AdvertisingIdProvider.instance(appContext),
                realizedPriceStore = realizedPriceStore,
            ),
            neftaService = neftaService,
            realizedPriceFeed = realizedPriceFeed,
        )

        // Every shared service is placed in the returned context, which holds the only references
        // to them after this method returns. The nullable ILRD, NEFTA and arbiter entries stay
        // null when their endpoints are not configured.
        return CXSdkContext(
            config = config,
            configService = configService,
            adView = factories.adView,
            interstitial = factories.interstitial,
            appOpen = factories.appOpen,
            rewarded = factories.rewarded,
            nativeFactory = factories.native,
            tracker = tracker,
            telemetryMetricsTracker = telemetryMetricsTracker,
            privacyForwarder = privacyForwarder,
            arbiterService = arbiterService,
            ilrdTracker = ilrdTracker,
            realizedPriceStore = realizedPriceStore,
            realizedPriceFeed = realizedPriceFeed,
            neftaService = neftaService,
        ).toSuccess()
    }

    /**
     * Wires the same shared dependencies into each ad format's factory. The interstitial, app open
     * and rewarded factories also take the context and neftaService, native takes the context but
     * not NEFTA, and adView takes neither.
     */
    private fun createAdFactories(
        appContext: Context,
        appKey: String,
        config: Config,
        adapterFactories: AdapterFactories,
        sessionMetricsTracker: SessionMetricsTracker,
        tracker: EventTelemetryTracker,
        telemetryMetricsTracker: MetricsTelemetryTracker,
        bidSignalsProvider: BidSignalsProvider,
        neftaService: CXNeftaService?,
        realizedPriceFeed: RealizedPriceFeed,
    ): AdManagerFactories {
        // Building all five factories together means that each one sees the same config, adapter
        // factories and trackers.
        return AdManagerFactories(
            adView = AdViewManagerFactory(
                appKey = appKey,
                config = config,
                adapterFactories = adapterFactories,
                sessionMetricsTracker = sessionMetricsTracker,
                tracker = tracker,
                telemetryMetricsTracker = telemetryMetricsTracker,
                bidSignalsProvider = bidSignalsProvider,
                realizedPriceFeed = realizedPriceFeed,
            ),
            interstitial = InterstitialManagerFactory(
                context = appContext,
                appKey = appKey,
                config = config,
                adapterFactories = adapterFactories,
                sessionMetricsTracker = sessionMetricsTracker,
                eventTelemetryTracker = tracker,
                metricsTelemetryTracker = telemetryMetricsTracker,
                bidSignalsProvider = bidSignalsProvider,
                realizedPriceFeed = realizedPriceFeed,
                neftaService = neftaService,
            ),
            appOpen = AppOpenManagerFactory(
                context = appContext,
                appKey = appKey,
                config = config,
                adapterFactories = adapterFactories,
                sessionMetricsTracker = sessionMetricsTracker,
                eventTelemetryTracker = tracker,
                metricsTelemetryTracker = telemetryMetricsTracker,
                bidSignalsProvider = bidSignalsProvider,
                realizedPriceFeed = realizedPriceFeed,
                neftaService = neftaService,
            ),
            rewarded = RewardedManagerFactory(
                context = appContext,
                appKey = appKey,
                config = config,
                adapterFactories = adapterFactories,
                sessionMetricsTracker = sessionMetricsTracker,
                tracker = tracker,
                telemetryMetricsTracker = telemetryMetricsTracker,
                bidSignalsProvider = bidSignalsProvider,
                realizedPriceFeed = realizedPriceFeed,
                neftaService = neftaService,
            ),
            native = NativeManagerFactory(
                context = appContext,
                appKey = appKey,
                config = config,
                adapterFactories = adapterFactories,
                sessionMetricsTracker = sessionMetricsTracker,
                tracker = tracker,
                telemetryMetricsTracker = telemetryMetricsTracker,
                bidSignalsProvider = bidSignalsProvider,
                realizedPriceFeed = realizedPriceFeed,
            ),
        )
    }

    /**
     * Private holder that returns the five factories from createAdFactories to initialize, where
     * they are copied field by field into CXSdkContext.
     */
    private data class AdManagerFactories(
        val adView: AdViewManagerFactory,
        val interstitial: InterstitialManagerFactory,
        val appOpen: AppOpenManagerFactory,
        val rewarded: RewardedManagerFactory,
        val native: NativeManagerFactory,
    )
}
