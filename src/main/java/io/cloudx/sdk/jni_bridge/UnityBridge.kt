/*
 * Gives Unity's Java calls one static entry point per JniBridge operation. It supplies the Unity
 * player's current activity wherever JniBridge needs a Context or Activity, so callers pass only
 * ids, strings and listeners. The object holds no state of its own. Every public method forwards
 * to the JniBridge method of the same name, so threading, per-unit caching and pending extra
 * parameters all behave as JniBridge defines them. Only reportRevenueData adds work, logging its
 * input and its result around the call.
 */
package io.cloudx.sdk.jni_bridge

import android.app.Activity

import com.unity3d.player.UnityPlayer

import io.cloudx.sdk.CloudXAdRevenueListener
import io.cloudx.sdk.CloudXAdViewListener
import io.cloudx.sdk.CloudXAppOpenListener
import io.cloudx.sdk.CloudXArbiterListener
import io.cloudx.sdk.CloudXInitializationListener
import io.cloudx.sdk.CloudXInterstitialListener
import io.cloudx.sdk.CloudXRewardedListener
import io.cloudx.sdk.internal.CXLogger

object UnityBridge {
    private val logger = CXLogger.forComponent("UnityBridge")
    /**
     * Read again on every call rather than cached, so each forwarded call uses whatever activity
     * UnityPlayer reports at that moment.
     */
    private fun getActivity(): Activity = UnityPlayer.currentActivity

    @JvmStatic
    fun getVersion(): String = JniBridge.getVersion()

    @JvmStatic
    fun initialize(appKey: String, pluginVersion: String?, listener: CloudXInitializationListener) {
        // The activity is passed as the Context. Initialization is queued by JniBridge, and its
        // outcome arrives through listener.
        JniBridge.initialize(getActivity(), appKey, pluginVersion, listener)
    }

    @JvmStatic
    fun isInitialized(): Boolean = JniBridge.isInitialized()

    /**
     * The state is forwarded unchanged: -1 means unset, 0 means false, 1 means true. JniBridge
     * logs any other value and treats it as unset.
     */
    @JvmStatic
    fun setDoNotSellState(state: Int) = JniBridge.setDoNotSellState(state)

    @JvmStatic
    fun setHasUserConsentState(state: Int) = JniBridge.setHasUserConsentState(state)

    @JvmStatic
    fun setHashedUserId(hashedUserId: String) = JniBridge.setHashedUserId(hashedUserId)

    @JvmStatic
    fun arbiter(bidsJson: String, listener: CloudXArbiterListener) {
        // bidsJson is parsed inside JniBridge, which completes listener with NONE when no valid
        // bid remains.
        JniBridge.arbiter(bidsJson, listener)
    }

    @JvmStatic
    fun loadBanner(adUnitId: String) = JniBridge.loadBanner(adUnitId)

    @JvmStatic
    fun showBanner(adUnitId: String) = JniBridge.showBanner(adUnitId)

    @JvmStatic
    fun hideBanner(adUnitId: String) = JniBridge.hideBanner(adUnitId)

    @JvmStatic
    fun destroyBanner(adUnitId: String) = JniBridge.destroyBanner(adUnitId)

    @JvmStatic
    fun startBannerAutoRefresh(adUnitId: String) = JniBridge.startBannerAutoRefresh(adUnitId)

    @JvmStatic
    fun stopBannerAutoRefresh(adUnitId: String) = JniBridge.stopBannerAutoRefresh(adUnitId)

    @JvmStatic
    fun createHorizontalBanner(
        adUnitId: String,
        position: String,
        listener: CloudXAdViewListener,
        revenueListener: CloudXAdRevenueListener
    ) {
        // The current activity hosts the view, and the position name is forwarded as a string.
        JniBridge.createHorizontalBanner(getActivity(), adUnitId, position, listener, revenueListener)
    }

    @JvmStatic
    fun createVerticalBanner(
        adUnitId: String,
        verticalPosition: String,
        listener: CloudXAdViewListener,
        revenueListener: CloudXAdRevenueListener
    ) {
        JniBridge.createVerticalBanner(getActivity(), adUnitId, verticalPosition, listener, revenueListener)
    }

    @JvmStatic
    fun loadMrec(adUnitId: String) = JniBridge.loadMrec(adUnitId)

    @JvmStatic
    fun showMrec(adUnitId: String) = JniBridge.showMrec(adUnitId)

    @JvmStatic
    fun hideMrec(adUnitId: String) = JniBridge.hideMrec(adUnitId)

    @JvmStatic
    fun destroyMrec(adUnitId: String) = JniBridge.destroyMrec(adUnitId)

    @JvmStatic
    fun startMrecAutoRefresh(adUnitId: String) = JniBridge.startMrecAutoRefresh(adUnitId)

    @JvmStatic
    fun stopMrecAutoRefresh(adUnitId: String) = JniBridge.stopMrecAutoRefresh(adUnitId)

    @JvmStatic
    fun createMrec(
        adUnitId: String,
        position: String,
        listener: CloudXAdViewListener,
        revenueListener: CloudXAdRevenueListener
    ) {
        JniBridge.createMrec(getActivity(), adUnitId, position, listener, revenueListener)
    }

    @JvmStatic
    fun loadInterstitial(
        adUnitId: String,
        listener: CloudXInterstitialListener,
        revenueListener: CloudXAdRevenueListener
    ) {
        // The activity serves as the Context only when this is the first load for the unit and the
        // ad gets created. Later loads reuse that ad.
        JniBridge.loadInterstitial(getActivity(), adUnitId, listener, revenueListener)
    }

    @JvmStatic
    fun showInterstitial(adUnitId: String, placement: String?, customData: String?) {
        // The show uses the activity that is current at show time, which may differ from the one
        // current at load time.
        JniBridge.showInterstitial(getActivity(), adUnitId, placement, customData)
    }

    @JvmStatic
    fun isInterstitialReady(adUnitId: String): Boolean = JniBridge.isInterstitialReady(adUnitId)

    @JvmStatic
    fun destroyInterstitial(adUnitId: String) = JniBridge.destroyInterstitial(adUnitId)

    @JvmStatic
    fun loadRewarded(
        adUnitId: String,
        listener: CloudXRewardedListener,
        revenueListener: CloudXAdRevenueListener
    ) {
        JniBridge.loadRewarded(getActivity(), adUnitId, listener, revenueListener)
    }

    @JvmStatic
    fun showRewarded(adUnitId: String, placement: String?, customData: String?) {
        JniBridge.showRewarded(getActivity(), adUnitId, placement, customData)
    }

    @JvmStatic
    fun isRewardedReady(adUnitId: String): Boolean = JniBridge.isRewardedReady(adUnitId)

    @JvmStatic
    fun destroyRewarded(adUnitId: String) = JniBridge.destroyRewarded(adUnitId)

    @JvmStatic
    fun destroyAllInterstitials() = JniBridge.destroyAllInterstitials()

    @JvmStatic
    fun destroyAllRewarded() = JniBridge.destroyAllRewarded()

    @JvmStatic
    fun destroyAllAppOpens() = JniBridge.destroyAllAppOpens()

    @JvmStatic
    fun loadAppOpen(
        adUnitId: String,
        listener: CloudXAppOpenListener,
        revenueListener: CloudXAdRevenueListener
    ) {
        JniBridge.loadAppOpen(getActivity(), adUnitId, listener, revenueListener)
    }

    @JvmStatic
    fun showAppOpen(adUnitId: String, placement: String?, customData: String?) {
        JniBridge.showAppOpen(getActivity(), adUnitId, placement, customData)
    }

    @JvmStatic
    fun isAppOpenReady(adUnitId: String): Boolean = JniBridge.isAppOpenReady(adUnitId)

    @JvmStatic
    fun destroyAppOpen(adUnitId: String) = JniBridge.destroyAppOpen(adUnitId)

    @JvmStatic
    fun setMinLogLevel(logLevelName: String) = JniBridge.setMinLogLevel(logLevelName)

    @JvmStatic
    fun reportRevenueData(revenueDataJson: String): Boolean {
        // JniBridge parses the JSON and calls the SDK synchronously. The returned Boolean is the
        // SDK's answer, or false for unparsable input or a thrown exception.
        logger.i("reportRevenueData(revenueDataJson=${revenueDataJson})")
        val result = JniBridge.reportRevenueData(revenueDataJson)
        logger.i("reportRevenueData: JniBridge returned ${result}")
        return result
    }

    @JvmStatic
    fun setAppKeyValue(key: String, value: String) = JniBridge.setAppKeyValue(key, value)

    @JvmStatic
    fun setUserKeyValue(key: String, value: String) = JniBridge.setUserKeyValue(key, value)

    /**
     * A null json clears key. Before the unit's first load, values are held as pending and applied
     * when the ad is created.
     */
    @JvmStatic
    fun setInterstitialExtraParameterJson(adUnitId: String, key: String, json: String?) = JniBridge.setInterstitialExtraParameterJson(adUnitId, key, json)

    @JvmStatic
    fun setAppOpenExtraParameterJson(adUnitId: String, key: String, json: String?) = JniBridge.setAppOpenExtraParameterJson(adUnitId, key, json)

    @JvmStatic
    fun setRewardedExtraParameterJson(adUnitId: String, key: String, json: String?) = JniBridge.setRewardedExtraParameterJson(adUnitId, key, json)

    @JvmStatic
    fun setBannerPlacement(adUnitId: String, placement: String?) = JniBridge.setBannerPlacement(adUnitId, placement)

    @JvmStatic
    fun setBannerCustomData(adUnitId: String, customData: String?) = JniBridge.setBannerCustomData(adUnitId, customData)

    /**
     * Banner extra parameters go straight to the banner manager, with no pending step.
     */
    @JvmStatic
    fun setBannerExtraParameterJson(adUnitId: String, key: String, json: String?) = JniBridge.setBannerExtraParameterJson(adUnitId, key, json)

    @JvmStatic
    fun setMrecPlacement(adUnitId: String, placement: String?) = JniBridge.setMrecPlacement(adUnitId, placement)

    @JvmStatic
    fun setMrecCustomData(adUnitId: String, customData: String?) = JniBridge.setMrecCustomData(adUnitId, customData)

    @JvmStatic
    fun setMrecExtraParameterJson(adUnitId: String, key: String, json: String?) = JniBridge.setMrecExtraParameterJson(adUnitId, key, json)

    @JvmStatic
    fun clearAllKeyValues() = JniBridge.clearAllKeyValues()
}
