package io.cloudx.sdk

import android.content.Context
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.CXSdkContext
import io.cloudx.sdk.internal.LogcatHandler
import io.cloudx.sdk.internal.ads.fullscreen.FullscreenAdManager
import io.cloudx.sdk.internal.ads.fullscreen.UnavailableAd
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.initialization.InitializationService
import io.cloudx.sdk.internal.privacy.PrivacyService
import io.cloudx.sdk.internal.util.CXResult
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import java.util.concurrent.ConcurrentHashMap

internal const val SDK_VERSION = "1.0.0"

/**
 * The SDK's entry point. Ads made before a successful initialize, or for an ad unit the config does
 * not have, fail every load with NOT_INITIALIZED or AD_UNIT_NOT_FOUND.
 */
object CloudX {
    private val logger = CXLogger.forComponent("CloudX")
    /**
     * Uses a SupervisorJob, so a failed launch does not cancel the scope for later initialize
     * calls, and uses the main dispatcher, so listeners run on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /**
     * Null until an initialization succeeds; each successful run replaces it. Ads and views
     * capture it at creation time.
     */
    @Volatile
    internal var sdkContext: CXSdkContext? = null

    /**
     * Set at the very start of initialize, before the result is known; privacy uses it to decide
     * between applying a change now and queuing it.
     */
    @Volatile
    internal var appContext: Context? = null

    @Volatile
    internal var hashedUserId: String? = null
        private set
    /**
     * Concurrent maps, so setters may be called from any thread.
     */
    internal val appKeyValues = ConcurrentHashMap<String, String>()
    internal val userKeyValues = ConcurrentHashMap<String, String>()

    /** The listener is called on the main thread. */
    @JvmStatic
    fun initialize(context: Context, configuration: CloudXInitializationConfiguration, listener: CloudXInitializationListener?) {
        // Set before the queue is drained, so privacy calls made from here on apply directly
        // instead of joining a list that will not be drained again.
        appContext = context.applicationContext
        // Each queued change runs against a new PrivacyService, in call order, and the list is
        // then emptied.
        pendingPrivacy.onEach { it(PrivacyService(context.applicationContext)) }.clear()
        scope.launch {
            // Any exception becomes a Failure through Throwable.toCloudXError, so an IOException
            // gives NETWORK_ERROR. Cancellation is rethrown so the coroutine still ends as
            // cancelled.
            val result = try {
                InitializationService().initialize(context, configuration.appKey, configuration.pluginVersion)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                CXResult.Failure(e.toCloudXError())
            }
            when (result) {
                is CXResult.Success -> {
                    // Stored before onInitialized, so ads created inside the listener already see
                    // the context.
                    sdkContext = result.value
                    logger.i("SDK initialized")
                    listener?.onInitialized()
                }
                is CXResult.Failure -> {
                    logger.e("SDK initialization failed: ${result.error}")
                    listener?.onInitializationFailed(result.error)
                }
            }
        }
    }

    /**
     * True only after a successful run; a failed run leaves any earlier context in place.
     */
    @JvmStatic
    fun isInitialized(): Boolean = sdkContext != null

    @JvmStatic
    fun getVersion(): String = SDK_VERSION

    @JvmStatic
    fun setMinLogLevel(level: CloudXLogLevel) = LogcatHandler.setMinLevel(level)

    @JvmStatic
    fun setHashedUserId(hashedUserId: String) {
        this.hashedUserId = hashedUserId
    }

    @JvmStatic
    fun setAppKeyValue(key: String, value: String) {
        appKeyValues[key] = value
    }

    @JvmStatic
    fun setUserKeyValue(key: String, value: String) {
        userKeyValues[key] = value
    }

    /** Clears the app and user key-values and the hashed user id. */
    @JvmStatic
    fun clearAllKeyValues() {
        appKeyValues.clear()
        userKeyValues.clear()
        hashedUserId = null
    }

    @JvmStatic
    fun setDoNotSell(doNotSell: Boolean?) = privacy { it.doNotSell = doNotSell }

    @JvmStatic
    fun setHasUserConsent(hasUserConsent: Boolean?) = privacy { it.hasUserConsent = hasUserConsent }

    /** Privacy choices need a context: those made before initialize are stored when it is called. */
    private val pendingPrivacy = mutableListOf<(PrivacyService) -> Unit>()

    /**
     * Applies the change now when a context is known; otherwise keeps it for initialize.
     */
    private fun privacy(change: (PrivacyService) -> Unit) {
        appContext?.let { change(PrivacyService(it)) } ?: pendingPrivacy.add(change)
    }

    @JvmStatic
    fun createInterstitial(context: Context, adUnitId: String): CloudXInterstitialAd {
        val (sdk, unit) = adUnit<Config.AdUnit.Interstitial>(adUnitId)
            ?: return object : CloudXInterstitialAd, CloudXFullscreenAd<CloudXInterstitialListener> by unavailable(adUnitId, CloudXAdFormat.INTERSTITIAL) {}
        // The lambda reads ad.extraParameters only when called, and ad is assigned in also right
        // after creation. If the factory called the lambda during construction, the lateinit read
        // would throw.
        lateinit var ad: FullscreenAdManager<*, *>
        return sdk.interstitial.createInterstitialManager(unit) { ad.extraParameters }.also { ad = it.fullscreenAdManager }
    }

    @JvmStatic
    fun createRewarded(context: Context, adUnitId: String): CloudXRewardedAd {
        val (sdk, unit) = adUnit<Config.AdUnit.Rewarded>(adUnitId)
            ?: return object : CloudXRewardedAd, CloudXFullscreenAd<CloudXRewardedListener> by unavailable(adUnitId, CloudXAdFormat.REWARDED) {}
        lateinit var ad: FullscreenAdManager<*, *>
        return sdk.rewarded.createRewardedManager(unit) { ad.extraParameters }.also { ad = it.fullscreenAdManager }
    }

    @JvmStatic
    fun createAppOpen(context: Context, adUnitId: String): CloudXAppOpenAd {
        val (sdk, unit) = adUnit<Config.AdUnit.AppOpen>(adUnitId)
            ?: return object : CloudXAppOpenAd, CloudXFullscreenAd<CloudXAppOpenListener> by unavailable(adUnitId, CloudXAdFormat.APP_OPEN) {}
        lateinit var ad: FullscreenAdManager<*, *>
        return sdk.appOpen.createAppOpenManager(unit) { ad.extraParameters }.also { ad = it.fullscreenAdManager }
    }

    /**
     * The view keeps the sdkContext it was given here, so a banner created before initialization
     * stays unavailable.
     */
    @JvmStatic
    fun createBanner(context: Context, adUnitId: String) = CloudXAdView(context, adUnitId, AdType.AdView.Banner, sdkContext)

    @JvmStatic
    fun createMREC(context: Context, adUnitId: String) = CloudXAdView(context, adUnitId, AdType.AdView.MREC, sdkContext)

    /** False when ILRD is off in the config or the SDK is not initialized. */
    @JvmStatic
    fun reportRevenueData(data: CloudXRevenueData): Boolean = sdkContext?.ilrdTracker?.registration?.report(data) ?: false

    /** With the arbiter off or the SDK not initialized the listener gets NONE. */
    @JvmStatic
    fun arbiter(configuration: CloudXArbiterConfiguration, listener: CloudXArbiterListener) {
        // arbiterService is null when the arbiter is off, and sdkContext is null before
        // initialization; both cases answer with ArbiterNoneResult.
        val service = sdkContext?.arbiterService
        if (service == null) {
            logger.w("arbiter: not enabled")
            listener.onCompleted(ArbiterNoneResult)
        } else {
            service.arbiter(configuration, listener)
        }
    }

    /**
     * Null when the SDK is not initialized, when the id is missing from the config, or when its
     * unit is not of type T.
     */
    private inline fun <reified T : Config.AdUnit> adUnit(adUnitId: String): Pair<CXSdkContext, T>? {
        val sdk = sdkContext ?: return null
        return (sdk.config.adUnits[adUnitId] as? T)?.let { sdk to it }
    }

    private fun <L : CloudXAdListener> unavailable(adUnitId: String, format: CloudXAdFormat) =
        UnavailableAd<L>(adUnitId, format, unavailableError(sdkContext, adUnitId, format))

    /**
     * The error code depends only on whether there is a context: NOT_INITIALIZED without one,
     * AD_UNIT_NOT_FOUND with one.
     */
    internal fun unavailableError(sdk: CXSdkContext?, adUnitId: String, format: CloudXAdFormat) =
        if (sdk == null) CloudXErrorCode.NOT_INITIALIZED.toCloudXError("SDK not initialized")
        else CloudXErrorCode.AD_UNIT_NOT_FOUND.toCloudXError("No ${format.name} ad unit $adUnitId in the config")
}
