/*
 * Exposes the CloudX ad SDK as static methods that take plain strings, ints and listener objects.
 * Most methods log and then queue their work as a coroutine on a main-thread scope, so they return
 * before the work runs. The ready checks, getVersion, isInitialized and reportRevenueData instead
 * run at once on the caller's thread and return a value. Interstitial, app open and rewarded ads
 * are cached per ad unit id in synchronized maps and created on the first load. Extra parameters
 * set before that load wait in matching pending maps and are applied at creation. Banner and MREC
 * calls are forwarded to two separate view managers.
 */
package io.cloudx.sdk.jni_bridge

import android.app.Activity
import android.content.Context
import io.cloudx.sdk.ArbiterNoneResult
import io.cloudx.sdk.CloudX
import io.cloudx.sdk.CloudXAdRevenueListener
import io.cloudx.sdk.CloudXAdViewListener
import io.cloudx.sdk.CloudXAppOpenAd
import io.cloudx.sdk.CloudXAppOpenListener
import io.cloudx.sdk.CloudXArbiterConfiguration
import io.cloudx.sdk.CloudXArbiterListener
import io.cloudx.sdk.CloudXArbiterResult
import io.cloudx.sdk.CloudXInitializationConfiguration
import io.cloudx.sdk.CloudXInitializationListener
import io.cloudx.sdk.CloudXInterstitialAd
import io.cloudx.sdk.CloudXInterstitialListener
import io.cloudx.sdk.CloudXLogLevel
import io.cloudx.sdk.CloudXRevenueData
import io.cloudx.sdk.CloudXRewardedAd
import io.cloudx.sdk.CloudXRewardedListener
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.jni_bridge.internal.ArbiterBidJsonParser
import io.cloudx.sdk.jni_bridge.internal.ExtraParameterJson
import io.cloudx.sdk.jni_bridge.internal.JniAdViewManager
import io.cloudx.sdk.jni_bridge.internal.RevenueDataJsonParser
import java.util.Collections
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.CoroutineStart
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

/**
 * Calls launch with the same arguments and drops the returned Job, so a call to this function
 * evaluates to Unit.
 */
private fun CoroutineScope.launchUnit(
    context: CoroutineContext = EmptyCoroutineContext,
    start: CoroutineStart = CoroutineStart.DEFAULT,
    block: suspend CoroutineScope.() -> Unit
) {
    launch(context, start, block)
}

object JniBridge {
    
    /**
     * Bound to the main dispatcher and created on first use. Every block launched here runs on the
     * Android main thread, one at a time, in the order the calls were made. That order is what
     * lets a setter called before a load take effect first. Nothing in this object cancels the
     * scope.
     */
    private val scope by lazy { CoroutineScope(Dispatchers.Main) }
    
    private val logger = CXLogger.forComponent("JniBridge")
    
    // Ad maps - associate adUnitId with created ad instances (synchronized for thread safety)
    internal val interstitials: MutableMap<String, CloudXInterstitialAd> = Collections.synchronizedMap(mutableMapOf<String, CloudXInterstitialAd>())
    /**
     * As with interstitials, each ad unit id has at most one entry. The entry is added by the
     * createAndStore helpers during a load and removed by the destroy methods.
     */
    internal val appOpens: MutableMap<String, CloudXAppOpenAd> = Collections.synchronizedMap(mutableMapOf<String, CloudXAppOpenAd>())
    internal val rewardedAds: MutableMap<String, CloudXRewardedAd> = Collections.synchronizedMap(mutableMapOf<String, CloudXRewardedAd>())

    // Pending ad extra parameters for interstitial/app open/rewarded ads (synchronized for thread safety)
    internal val pendingInterstitialExtraParameters: MutableMap<String, MutableMap<String, Any?>> = Collections.synchronizedMap(mutableMapOf<String, MutableMap<String, Any?>>())
    /**
     * An entry exists only for an ad unit id whose ad has not been created yet. Each inner map
     * holds key to decoded value. The whole entry is dropped when its last key is cleared, when
     * the unit is destroyed, or when a createAndStore helper consumes it.
     */
    internal val pendingAppOpenExtraParameters: MutableMap<String, MutableMap<String, Any?>> = Collections.synchronizedMap(mutableMapOf<String, MutableMap<String, Any?>>())
    internal val pendingRewardedExtraParameters: MutableMap<String, MutableMap<String, Any?>> = Collections.synchronizedMap(mutableMapOf<String, MutableMap<String, Any?>>())
    
    /**
     * Horizontal and vertical banners go through bannerManager, and MRECs go through mrecManager.
     * No banner method reaches mrecManager and no MREC method reaches bannerManager.
     */
    private val bannerManager: JniAdViewManager by lazy { JniAdViewManager(false) }
    private val mrecManager: JniAdViewManager by lazy { JniAdViewManager(true) }

    /**
     * Given to an arbiter listener when no SDK arbiter call is made or that call throws.
     */
    private val NONE_ARBITER_RESULT: CloudXArbiterResult = ArbiterNoneResult

    /**
     * Passes a null json straight to onValue as null, which callers treat as clearing the key. A
     * string that ExtraParameterJson reports as invalid only logs a warning, and onValue is not
     * called, so any earlier value for the key stays as it was.
     */
    private fun applyExtraParameterJson(
        tag: String,
        key: String,
        json: String?,
        onValue: (Any?) -> Unit
    ) {
        if (json == null) {
            onValue(null)
            return
        }
        when (val result = ExtraParameterJson.decode(json)) {
            is ExtraParameterJson.Result.Value -> onValue(result.value)
            ExtraParameterJson.Result.Invalid ->
                logger.w("$tag: ignoring malformed JSON for key=$key")
        }
    }

    
    // MARK: - Initialization
    
    @JvmStatic
    fun initialize(context: Context, appKey: String, pluginVersion: String?, listener: CloudXInitializationListener) {
        // Work is queued on the main thread, so the outcome reaches the caller only through
        // listener. A null pluginVersion skips setPluginVersion on the builder.
        scope.launch {
            logger.i("initialize(appKey=$appKey, pluginVersion=$pluginVersion)")

            val configBuilder = CloudXInitializationConfiguration.builder(appKey)
            pluginVersion?.let { configBuilder.setPluginVersion(it) }
            val configuration = configBuilder.build()
            CloudX.initialize(context, configuration, listener)
        }
    }
    
    @JvmStatic
    fun isInitialized(): Boolean {
        // Runs on the caller's thread without queuing, so it can return false while an initialize
        // call is still waiting in the main-thread queue.
        return CloudX.isInitialized()
    }
    
    @JvmStatic
    fun getVersion(): String {
        return CloudX.getVersion()
    }
    
    // MARK: - Configuration
    
    @JvmStatic
    fun setMinLogLevel(logLevelName: String) {
        scope.launch {
            logger.i("setMinLogLevel(logLevelName=$logLevelName)")
            // Case-insensitive match against the CloudXLogLevel entry names. A name that matches
            // no entry logs an error, and the SDK is not called.
            val logLevel = CloudXLogLevel.entries.firstOrNull { it.name.equals(logLevelName, ignoreCase = true) }
            if (logLevel != null) {
                CloudX.setMinLogLevel(logLevel)
            } else {
                logger.e("setMinLogLevel: Invalid log level name: $logLevelName")
            }
        }
    }
    
    @JvmStatic
    fun setHashedUserId(hashedUserId: String) {
        scope.launch {
            logger.i("setHashedUserId(hashedUserId=$hashedUserId)")
            CloudX.setHashedUserId(hashedUserId)
        }
    }

    @JvmStatic
    fun setAppKeyValue(key: String, value: String) {
        scope.launch {
            logger.i("setAppKeyValue(key=$key, value=$value)")
            CloudX.setAppKeyValue(key, value)
        }
    }

    @JvmStatic
    fun setUserKeyValue(key: String, value: String) {
        scope.launch {
            logger.i("setUserKeyValue(key=$key, value=$value)")
            CloudX.setUserKeyValue(key, value)
        }
    }

    @JvmStatic
    fun clearAllKeyValues() {
        scope.launch {
            logger.i("clearAllKeyValues()")
            CloudX.clearAllKeyValues()
        }
    }

    // Maps -1 to unset, 0 to false and 1 to true; anything else is logged and treated as unset
    internal fun toPrivacyFlag(methodName: String, state: Int): Boolean? =
        when (state) {
            -1 -> null
            0 -> false
            1 -> true
            else -> {
                logger.e("$methodName: Invalid privacy state: $state")
                null
            }
        }

    @JvmStatic
    fun setDoNotSellState(state: Int) {
        scope.launch {
            val doNotSell = toPrivacyFlag("setDoNotSellState", state)
            logger.i("setDoNotSell(doNotSell=$doNotSell)")
            CloudX.setDoNotSell(doNotSell)
        }
    }

    @JvmStatic
    fun setHasUserConsentState(state: Int) {
        scope.launch {
            val hasUserConsent = toPrivacyFlag("setHasUserConsentState", state)
            logger.i("setHasUserConsent(hasUserConsent=$hasUserConsent)")
            CloudX.setHasUserConsent(hasUserConsent)
        }
    }

    // MARK: - Interstitial Ads
    
    @JvmStatic
    fun loadInterstitial(context: Context, adUnitId: String, listener: CloudXInterstitialListener, revenueListener: CloudXAdRevenueListener) {
        scope.launch {
            logger.i("loadInterstitial(adUnitId=$adUnitId)")
            // Reuses the ad already tracked for this unit id, so repeated loads for one id share
            // one instance. Only the first load creates the ad and applies any pending extra
            // parameters.
            val interstitialAd = interstitials[adUnitId] ?: createAndStoreInterstitial(context, adUnitId)
            // Listeners are reassigned on every load call, so events for this unit go to the
            // listeners passed in the most recent load.
            interstitialAd.listener = listener
            interstitialAd.revenueListener = revenueListener
            interstitialAd.load()
        }
    }
    
    @JvmStatic
    fun showInterstitial(activity: Activity, adUnitId: String, placement: String?, customData: String?) {
        scope.launch {
            logger.i("showInterstitial(adUnitId=$adUnitId, placement=$placement, customData=$customData)")
            // Only looks the ad up; a show never creates one. The entry appears as soon as a
            // queued load has run, whether or not that load succeeds. A missing entry therefore
            // means no load has run yet or the unit was destroyed.
            val interstitialAd = interstitials[adUnitId]
            if (interstitialAd == null) {
                logger.w("showInterstitial failed: no tracked interstitial exists for adUnitId=$adUnitId. Ensure loadInterstitial completes successfully before calling showInterstitial.")
                return@launch
            }
            interstitialAd.show(activity, placement, customData)
        }
    }
    
    @JvmStatic
    fun destroyInterstitial(adUnitId: String) {
        scope.launch {
            logger.i("destroyInterstitial(adUnitId=$adUnitId)")
            // Pending parameters are dropped even when no ad is tracked, so values set for a unit
            // that was never loaded do not carry over to a later load.
            pendingInterstitialExtraParameters.remove(adUnitId)
            val interstitialAd = interstitials.remove(adUnitId)
            if (interstitialAd == null) {
                logger.w("destroyInterstitial called but no tracked interstitial exists for adUnitId: $adUnitId")
                return@launch
            }
            interstitialAd.destroy()
        }
    }
    
    @JvmStatic
    fun destroyAllInterstitials() {
        scope.launch {
            logger.i("destroyAllInterstitials()")
            // Each tracked ad is destroyed before the map is emptied. Pending parameters for units
            // that were never loaded are dropped as well.
            interstitials.values.forEach { it.destroy() }
            interstitials.clear()
            pendingInterstitialExtraParameters.clear()
        }
    }
    
    @JvmStatic
    fun isInterstitialReady(adUnitId: String): Boolean {
        // Runs on the caller's thread and reads the synchronized map directly. Right after
        // loadInterstitial returns, the queued load may not have created the entry yet, so this
        // can return false with a warning.
        logger.i("isInterstitialReady(adUnitId=$adUnitId)")
        val interstitialAd = interstitials[adUnitId]
        if (interstitialAd == null) {
            logger.w("isInterstitialReady called but no tracked interstitial exists for adUnitId: $adUnitId")
            return false
        }
        return interstitialAd.isAdReady()
    }
    
    // MARK: - Banner Ads
    
    @JvmStatic
    fun createHorizontalBanner(activity: Activity, adUnitId: String, position: String, listener: CloudXAdViewListener, revenueListener: CloudXAdRevenueListener) {
        scope.launch {
            logger.i("createHorizontalBanner(adUnitId=$adUnitId, position=$position)")
            // The position string is forwarded unparsed to the manager.
            bannerManager.createHorizontalAdView(activity, adUnitId, position, listener, revenueListener)
        }
    }
    
    @JvmStatic
    fun createVerticalBanner(activity: Activity, adUnitId: String, verticalPosition: String, listener: CloudXAdViewListener, revenueListener: CloudXAdRevenueListener) {
        scope.launch {
            logger.i("createVerticalBanner(adUnitId=$adUnitId, verticalPosition=$verticalPosition)")
            bannerManager.createVerticalAdView(activity, adUnitId, verticalPosition, listener, revenueListener)
        }
    }
    
    @JvmStatic
    fun loadBanner(adUnitId: String) {
        scope.launch {
            logger.i("loadBanner(adUnitId=$adUnitId)")
            bannerManager.load(adUnitId)
        }
    }
    
    @JvmStatic
    fun destroyBanner(adUnitId: String) {
        scope.launch {
            logger.i("destroyBanner(adUnitId=$adUnitId)")
            bannerManager.destroy(adUnitId)
        }
    }
    
    @JvmStatic
    fun setBannerPlacement(adUnitId: String, placement: String?) {
        scope.launch {
            logger.i("setBannerPlacement(adUnitId=$adUnitId, placement=$placement)")
            bannerManager.setPlacement(adUnitId, placement)
        }
    }
    
    @JvmStatic
    fun startBannerAutoRefresh(adUnitId: String) {
        scope.launch {
            logger.i("startBannerAutoRefresh(adUnitId=$adUnitId)")
            bannerManager.startAutoRefresh(adUnitId)
        }
    }
    
    @JvmStatic
    fun stopBannerAutoRefresh(adUnitId: String) {
        scope.launch {
            logger.i("stopBannerAutoRefresh(adUnitId=$adUnitId)")
            bannerManager.stopAutoRefresh(adUnitId)
        }
    }
    
    @JvmStatic
    fun showBanner(adUnitId: String) {
        scope.launch {
            logger.i("showBanner(adUnitId=$adUnitId)")
            bannerManager.show(adUnitId)
        }
    }
    
    @JvmStatic
    fun hideBanner(adUnitId: String) {
        scope.launch {
            logger.i("hideBanner(adUnitId=$adUnitId)")
            bannerManager.hide(adUnitId)
        }
    }
    
    // MARK: - MREC Ads
    
    @JvmStatic
    fun createMrec(activity: Activity, adUnitId: String, position: String, listener: CloudXAdViewListener, revenueListener: CloudXAdRevenueListener) {
        scope.launch {
            logger.i("createMrec(adUnitId=$adUnitId, position=$position)")
            // MREC views use the same horizontal create path as banners, but on mrecManager.
            mrecManager.createHorizontalAdView(activity, adUnitId, position, listener, revenueListener)
        }
    }
    
    @JvmStatic
    fun loadMrec(adUnitId: String) {
        scope.launch {
            logger.i("loadMrec(adUnitId=$adUnitId)")
            mrecManager.load(adUnitId)
        }
    }
    
    @JvmStatic
    fun destroyMrec(adUnitId: String) {
        scope.launch {
            logger.i("destroyMrec(adUnitId=$adUnitId)")
            mrecManager.destroy(adUnitId)
        }
    }
    
    @JvmStatic
    fun setMrecPlacement(adUnitId: String, placement: String?) {
        scope.launch {
            logger.i("setMrecPlacement(adUnitId=$adUnitId, placement=$placement)")
            mrecManager.setPlacement(adUnitId, placement)
        }
    }
    
    @JvmStatic
    fun startMrecAutoRefresh(adUnitId: String) {
        scope.launch {
            logger.i("startMrecAutoRefresh(adUnitId=$adUnitId)")
            mrecManager.startAutoRefresh(adUnitId)
        }
    }
    
    @JvmStatic
    fun stopMrecAutoRefresh(adUnitId: String) {
        scope.launch {
            logger.i("stopMrecAutoRefresh(adUnitId=$adUnitId)")
            mrecManager.stopAutoRefresh(adUnitId)
        }
    }
    
    @JvmStatic
    fun showMrec(adUnitId: String) {
        scope.launch {
            logger.i("showMrec(adUnitId=$adUnitId)")
            mrecManager.show(adUnitId)
        }
    }
    
    @JvmStatic
    fun hideMrec(adUnitId: String) {
        scope.launch {
            logger.i("hideMrec(adUnitId=$adUnitId)")
            mrecManager.hide(adUnitId)
        }
    }

    // MARK: - Placement and Custom Data

    @JvmStatic
    fun setBannerCustomData(adUnitId: String, customData: String?) {
        scope.launch {
            logger.i("setBannerCustomData(adUnitId=$adUnitId, customData=$customData)")
            bannerManager.setCustomData(adUnitId, customData)
        }
    }

    @JvmStatic
    fun setMrecCustomData(adUnitId: String, customData: String?) {
        scope.launch {
            logger.i("setMrecCustomData(adUnitId=$adUnitId, customData=$customData)")
            mrecManager.setCustomData(adUnitId, customData)
        }
    }

    @JvmStatic
    fun setBannerExtraParameterJson(adUnitId: String, key: String, json: String?) {
        scope.launch {
            logger.i("setBannerExtraParameterJson(adUnitId=$adUnitId, key=$key, json=$json)")
            // Banner parameters go straight to the manager. A null json passes null, a valid one
            // passes its decoded value, and malformed JSON changes nothing. Unlike the full-screen
            // formats, nothing is held in a pending map here.
            if (json == null) {
                bannerManager.setExtraParameter(adUnitId, key, null)
            } else when (val result = ExtraParameterJson.decode(json)) {
                is ExtraParameterJson.Result.Value ->
                    bannerManager.setExtraParameter(adUnitId, key, result.value)
                ExtraParameterJson.Result.Invalid ->
                    logger.w("setBannerExtraParameterJson: ignoring malformed JSON for key=$key")
            }
        }
    }

    @JvmStatic
    fun setMrecExtraParameterJson(adUnitId: String, key: String, json: String?) {
        scope.launch {
            logger.i("setMrecExtraParameterJson(adUnitId=$adUnitId, key=$key, json=$json)")
            // Same handling as setBannerExtraParameterJson, applied to mrecManager.
            if (json == null) {
                mrecManager.setExtraParameter(adUnitId, key, null)
            } else when (val result = ExtraParameterJson.decode(json)) {
                is ExtraParameterJson.Result.Value ->
                    mrecManager.setExtraParameter(adUnitId, key, result.value)
                ExtraParameterJson.Result.Invalid ->
                    logger.w("setMrecExtraParameterJson: ignoring malformed JSON for key=$key")
            }
        }
    }

    @JvmStatic
    fun setInterstitialExtraParameterJson(adUnitId: String, key: String, json: String?) {
        scope.launch {
            logger.i("setInterstitialExtraParameterJson(adUnitId=$adUnitId, key=$key, json=$json)")
            applyExtraParameterJson(
                tag = "setInterstitialExtraParameterJson",
                key = key,
                json = json,
                onValue = { decoded ->
                    val existingAd = interstitials[adUnitId]
                    if (existingAd != null) {
                        // An ad that already exists receives the value directly, null included.
                        // Pending storage is used only before the first load for this unit.
                        existingAd.setExtraParameter(key, decoded)
                    } else {
                        if (decoded != null) {
                            // For example, a value for key k set before any load leaves pending as
                            // {adUnitId: {k: value}}. createAndStoreInterstitial later applies
                            // that value and removes the entry.
                            pendingInterstitialExtraParameters.getOrPut(adUnitId) { mutableMapOf() }[key] = decoded
                        } else {
                            // Clearing a key before the first load removes it from the pending
                            // map. If that leaves the unit's map empty, the unit's entry is
                            // removed too, so no empty map is kept.
                            pendingInterstitialExtraParameters[adUnitId]?.remove(key)
                            pendingInterstitialExtraParameters[adUnitId].let { if (it.isNullOrEmpty()) pendingInterstitialExtraParameters.remove(adUnitId) }
                        }
                    }
                }
            )
        }
    }

    @JvmStatic
    fun setAppOpenExtraParameterJson(adUnitId: String, key: String, json: String?) {
        scope.launch {
            logger.i("setAppOpenExtraParameterJson(adUnitId=$adUnitId, key=$key, json=$json)")
            // Same direct-or-pending rule as setInterstitialExtraParameterJson, using appOpens and
            // pendingAppOpenExtraParameters.
            applyExtraParameterJson(
                tag = "setAppOpenExtraParameterJson",
                key = key,
                json = json,
                onValue = { decoded ->
                    val existingAd = appOpens[adUnitId]
                    if (existingAd != null) {
                        existingAd.setExtraParameter(key, decoded)
                    } else {
                        if (decoded != null) {
                            pendingAppOpenExtraParameters.getOrPut(adUnitId) { mutableMapOf() }[key] = decoded
                        } else {
                            pendingAppOpenExtraParameters[adUnitId]?.remove(key)
                            pendingAppOpenExtraParameters[adUnitId].let { if (it.isNullOrEmpty()) pendingAppOpenExtraParameters.remove(adUnitId) }
                        }
                    }
                }
            )
        }
    }

    @JvmStatic
    fun setRewardedExtraParameterJson(adUnitId: String, key: String, json: String?) {
        scope.launch {
            logger.i("setRewardedExtraParameterJson(adUnitId=$adUnitId, key=$key, json=$json)")
            // Same direct-or-pending rule as setInterstitialExtraParameterJson, using rewardedAds
            // and pendingRewardedExtraParameters.
            applyExtraParameterJson(
                tag = "setRewardedExtraParameterJson",
                key = key,
                json = json,
                onValue = { decoded ->
                    val existingAd = rewardedAds[adUnitId]
                    if (existingAd != null) {
                        existingAd.setExtraParameter(key, decoded)
                    } else {
                        if (decoded != null) {
                            pendingRewardedExtraParameters.getOrPut(adUnitId) { mutableMapOf() }[key] = decoded
                        } else {
                            pendingRewardedExtraParameters[adUnitId]?.remove(key)
                            pendingRewardedExtraParameters[adUnitId].let { if (it.isNullOrEmpty()) pendingRewardedExtraParameters.remove(adUnitId) }
                        }
                    }
                }
            )
        }
    }

    // MARK: - App Open Ads
    
    @JvmStatic
    fun loadAppOpen(context: Context, adUnitId: String, listener: CloudXAppOpenListener, revenueListener: CloudXAdRevenueListener) {
        scope.launch {
            logger.i("loadAppOpen(adUnitId=$adUnitId)")
            // As with interstitials, the first load creates the ad and applies pending parameters;
            // later loads reuse it and replace its listeners.
            val appOpenAd = appOpens[adUnitId] ?: createAndStoreAppOpen(context, adUnitId)
            appOpenAd.listener = listener
            appOpenAd.revenueListener = revenueListener
            appOpenAd.load()
        }
    }
    
    @JvmStatic
    fun showAppOpen(activity: Activity, adUnitId: String, placement: String?, customData: String?) {
        scope.launch {
            logger.i("showAppOpen(adUnitId=$adUnitId, placement=$placement, customData=$customData)")
            val appOpenAd = appOpens[adUnitId]
            if (appOpenAd == null) {
                logger.w("showAppOpen failed: no tracked app open ad exists for adUnitId=$adUnitId. Ensure loadAppOpen completes successfully before calling showAppOpen.")
                return@launch
            }
            appOpenAd.show(activity, placement, customData)
        }
    }
    
    @JvmStatic
    fun destroyAppOpen(adUnitId: String) {
        scope.launch {
            logger.i("destroyAppOpen(adUnitId=$adUnitId)")
            // As in destroyInterstitial, pending parameters are dropped whether or not an ad is
            // tracked.
            pendingAppOpenExtraParameters.remove(adUnitId)
            val appOpenAd = appOpens.remove(adUnitId)
            if (appOpenAd == null) {
                logger.w("destroyAppOpen called but no tracked app open ad exists for adUnitId: $adUnitId")
                return@launch
            }
            appOpenAd.destroy()
        }
    }
    
    @JvmStatic
    fun destroyAllAppOpens() {
        scope.launch {
            logger.i("destroyAllAppOpens()")
            appOpens.values.forEach { it.destroy() }
            appOpens.clear()
            pendingAppOpenExtraParameters.clear()
        }
    }
    
    @JvmStatic
    fun isAppOpenReady(adUnitId: String): Boolean {
        // Synchronous like isInterstitialReady, so it can return false before a queued loadAppOpen
        // has run.
        logger.i("isAppOpenReady(adUnitId=$adUnitId)")
        val appOpenAd = appOpens[adUnitId]
        if (appOpenAd == null) {
            logger.w("isAppOpenReady called but no tracked app open ad exists for adUnitId: $adUnitId")
            return false
        }
        return appOpenAd.isAdReady()
    }
    
    // MARK: - Rewarded Ads
    
    @JvmStatic
    fun loadRewarded(context: Context, adUnitId: String, listener: CloudXRewardedListener, revenueListener: CloudXAdRevenueListener) {
        scope.launch {
            logger.i("loadRewarded(adUnitId=$adUnitId)")
            // As with interstitials, the first load creates the ad and applies pending parameters;
            // later loads reuse it and replace its listeners.
            val rewardedAd = rewardedAds[adUnitId] ?: createAndStoreRewarded(context, adUnitId)
            rewardedAd.listener = listener
            rewardedAd.revenueListener = revenueListener
            rewardedAd.load()
        }
    }
    
    @JvmStatic
    fun showRewarded(activity: Activity, adUnitId: String, placement: String?, customData: String?) {
        scope.launch {
            logger.i("showRewarded(adUnitId=$adUnitId, placement=$placement, customData=$customData)")
            val rewardedAd = rewardedAds[adUnitId]
            if (rewardedAd == null) {
                logger.w("showRewarded failed: no tracked rewarded ad exists for adUnitId=$adUnitId. Ensure loadRewarded completes successfully before calling showRewarded.")
                return@launch
            }
            rewardedAd.show(activity, placement, customData)
        }
    }
    
    @JvmStatic
    fun destroyRewarded(adUnitId: String) {
        scope.launch {
            logger.i("destroyRewarded(adUnitId=$adUnitId)")
            // As in destroyInterstitial, pending parameters are dropped whether or not an ad is
            // tracked.
            pendingRewardedExtraParameters.remove(adUnitId)
            val rewardedAd = rewardedAds.remove(adUnitId)
            if (rewardedAd == null) {
                logger.w("destroyRewarded called but no tracked rewarded ad exists for adUnitId: $adUnitId")
                return@launch
            }
            rewardedAd.destroy()
        }
    }
    
    @JvmStatic
    fun destroyAllRewarded() {
        scope.launch {
            logger.i("destroyAllRewarded()")
            rewardedAds.values.forEach { it.destroy() }
            rewardedAds.clear()
            pendingRewardedExtraParameters.clear()
        }
    }
    
    @JvmStatic
    fun isRewardedReady(adUnitId: String): Boolean {
        // Synchronous like isInterstitialReady, so it can return false before a queued
        // loadRewarded has run.
        logger.i("isRewardedReady(adUnitId=$adUnitId)")
        val rewardedAd = rewardedAds[adUnitId]
        if (rewardedAd == null) {
            logger.w("isRewardedReady called but no tracked rewarded ad exists for adUnitId: $adUnitId")
            return false
        }
        return rewardedAd.isAdReady()
    }
    
    // MARK: - Revenue reporting

    /**
     * @param revenueDataJson Serialized [CloudXRevenueData]. Input that cannot be parsed
     *   returns `false` without calling the SDK.
     * @return the result of [CloudX.reportRevenueData], or `false` when the SDK call fails.
     */
    @JvmStatic
    fun reportRevenueData(revenueDataJson: String): Boolean {
        // Unlike most methods here, parsing and the SDK call run on the caller's thread, and the
        // SDK's answer is returned directly.
        logger.i("reportRevenueData(revenueDataJson=$revenueDataJson)")
        val data: CloudXRevenueData = RevenueDataJsonParser.parse(revenueDataJson) ?: return false
        // An Exception from the SDK is logged and returned as false, the same value as a
        // rejection.
        return try {
            val accepted = CloudX.reportRevenueData(data)
            logger.i("reportRevenueData: native SDK returned $accepted")
            accepted
        } catch (e: Exception) {
            logger.e("reportRevenueData: SDK call failed: ${e.message}")
            false
        }
    }

    // MARK: - Arbiter

    @JvmStatic
    fun arbiter(bidsJson: String, listener: CloudXArbiterListener) {
        scope.launch {
            logger.i("arbiter(bidsJson=$bidsJson)")
            // Parsing happens inside the queued block. Whatever makes the parsed list empty, the
            // listener is completed with NONE and CloudX.arbiter is not called.
            val bids = ArbiterBidJsonParser.parse(bidsJson)
            if (bids.isEmpty()) {
                logger.w("arbiter: no valid bids; returning NONE without SDK call")
                listener.onCompleted(NONE_ARBITER_RESULT)
                return@launch
            }

            // With at least one bid, the listener is handed on to CloudX.arbiter. If building the
            // configuration or the call throws, any Throwable is caught and the listener gets NONE
            // instead.
            try {
                CloudX.arbiter(CloudXArbiterConfiguration.builder(bids).build(), listener)
            } catch (e: Throwable) {
                logger.e("arbiter: SDK call failed: ${e.message}")
                listener.onCompleted(NONE_ARBITER_RESULT)
            }
        }
    }

    // MARK: - Helper Methods

    private fun createAndStoreInterstitial(context: Context, adUnitId: String): CloudXInterstitialAd {
        logger.i("createAndStoreInterstitial(adUnitId=$adUnitId)")
        // Called only from loadInterstitial's coroutine on the main thread, and only when no ad is
        // tracked for adUnitId.
        val interstitialAd = CloudX.createInterstitial(context, adUnitId)
        // Apply pending extra parameters before storing
        pendingInterstitialExtraParameters.remove(adUnitId)?.let { params ->
            for ((key, value) in params) {
                // Removing the pending entry both reads it and clears it, so each pending value is
                // applied once. They are applied before the ad is stored and before load runs on
                // it.
                interstitialAd.setExtraParameter(key, value)
            }
        }
        // Once stored, any later extra-parameter call for this unit sets the value on the ad
        // directly instead of pending it.
        interstitials[adUnitId] = interstitialAd
        return interstitialAd
    }
    
    private fun createAndStoreAppOpen(context: Context, adUnitId: String): CloudXAppOpenAd {
        logger.i("createAndStoreAppOpen(adUnitId=$adUnitId)")
        // Mirrors createAndStoreInterstitial: pending app open parameters are consumed and applied
        // before the ad is stored.
        val appOpenAd = CloudX.createAppOpen(context, adUnitId)
        // Apply pending extra parameters before storing
        pendingAppOpenExtraParameters.remove(adUnitId)?.let { params ->
            for ((key, value) in params) {
                appOpenAd.setExtraParameter(key, value)
            }
        }
        appOpens[adUnitId] = appOpenAd
        return appOpenAd
    }
    
    private fun createAndStoreRewarded(context: Context, adUnitId: String): CloudXRewardedAd {
        logger.i("createAndStoreRewarded(adUnitId=$adUnitId)")
        // Mirrors createAndStoreInterstitial: pending rewarded parameters are consumed and applied
        // before the ad is stored.
        val rewardedAd = CloudX.createRewarded(context, adUnitId)
        // Apply pending extra parameters before storing
        pendingRewardedExtraParameters.remove(adUnitId)?.let { params ->
            for ((key, value) in params) {
                rewardedAd.setExtraParameter(key, value)
            }
        }
        rewardedAds[adUnitId] = rewardedAd
        return rewardedAd
    }
}
