/*
 * Runs one fullscreen unit. load runs the AdLoader on the main thread and keeps the winning
 * wrapper. show takes that wrapper, starts a confirmation timer and a collector on its events, and
 * then calls the adapter. Listener fields are read at each callback, so setting them later affects
 * shows already running. The held wrapper is the only state that load, show, isAdReady and destroy
 * share.
 */
package io.cloudx.sdk.internal.ads.fullscreen

import android.app.Activity
import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXAdListener
import io.cloudx.sdk.CloudXAdRevenueListener
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXRewardedListener
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.ads.AdLoader
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.toCloudXError
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.concurrent.ConcurrentHashMap

/**
 * Loads, holds and shows one fullscreen ad unit's ads, telling the listeners on the main thread.
 * A show needs a loaded ad and uses it up; a show the adapter does not confirm within
 * showConfirmationTimeoutMs fails.
 */
internal class FullscreenAdManager<W : FullscreenAdapterWrapper<E>, E>(
    tag: String,
    private val adUnitId: String,
    private val adFormat: CloudXAdFormat,
    private val adLoader: AdLoader<W>,
    private val toFullscreenEvent: E.(CloudXAd) -> FullscreenAdEvent?,
    private val showConfirmationTimeoutMs: Long = SHOW_CONFIRMATION_TIMEOUT_MS,
) {
    private val logger = CXLogger.forComponent(tag)
    /**
     * SupervisorJob stops one failed load or show from cancelling the others, and Dispatchers.Main
     * puts every listener call on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var listener: CloudXAdListener? = null
    private var revenueListener: CloudXAdRevenueListener? = null
    private var loadJob: Job? = null

    /**
     * Volatile so that isAdReady, called from another thread, sees the latest load or show.
     */
    @Volatile
    private var loaded: W? = null

    /** Sent with every bid request of this unit. */
    val extraParameters: MutableMap<String, Any> = ConcurrentHashMap()

    fun setListener(listener: CloudXAdListener?) {
        this.listener = listener
    }

    fun setRevenueListener(revenueListener: CloudXAdRevenueListener?) {
        this.revenueListener = revenueListener
    }

    fun setExtraParameter(key: String, value: Any?) {
        // ConcurrentHashMap accepts no null values, so a null value means the key is removed.
        if (value == null) extraParameters.remove(key) else extraParameters[key] = value
    }

    fun isAdReady(): Boolean = loaded != null

    /** A load while one is running is ignored; a new ad replaces the one held. */
    fun load() {
        // While a load is running, further calls return without starting a new auction.
        if (loadJob?.isActive == true) return
        loadJob = scope.launch {
            when (val result = adLoader.load()) {
                is CXResult.Success -> {
                    // The ad replaced by a newer load is destroyed first.
                    loaded?.destroy()
                    loaded = result.value
                    // A loaded ad has no placement or custom data yet; show supplies them.
                    listener?.onAdLoaded(result.value.toAd(null, null))
                }
                is CXResult.Failure -> {
                    logger.w("Load failed for $adUnitId: ${result.error}")
                    listener?.onAdLoadFailed(adUnitId, result.error)
                }
            }
        }
    }

    fun show(activity: Activity, placement: String?, customData: String?) {
        // With no ad held, the listener gets AD_NOT_READY for an ad that has no network or
        // revenue.
        val wrapper = loaded ?: run {
            listener?.onAdDisplayFailed(
                CloudXAd(adUnitId, adFormat, placement = placement, customData = customData),
                CloudXErrorCode.AD_NOT_READY.toCloudXError("No ad loaded for $adUnitId"),
            )
            return
        }
        // Cleared before showing, so a second show fails with AD_NOT_READY until another load
        // succeeds.
        loaded = null
        val ad = wrapper.toAd(placement, customData)
        scope.launch {
            val showing = this
            // If no Show event arrives within showConfirmationTimeoutMs (5000 ms by default),
            // display fails with SHOW_TIMEOUT, the wrapper is destroyed and the whole show
            // coroutine stops.
            val confirmation = launch {
                delay(showConfirmationTimeoutMs)
                listener?.onAdDisplayFailed(ad, CloudXErrorCode.SHOW_TIMEOUT.toCloudXError("Show not confirmed in ${showConfirmationTimeoutMs}ms"))
                wrapper.destroy()
                showing.cancel()
            }
            // Collecting starts before the show, so nothing the adapter reports at once is lost.
            launch(start = CoroutineStart.UNDISPATCHED) {
                wrapper.events.collect { event ->
                    when (val fullscreenEvent = event.toFullscreenEvent(ad)) {
                        FullscreenAdEvent.Show -> {
                            // Confirmation stops the timer; a show confirmed at 1200 ms of a 5000
                            // ms limit never times out.
                            confirmation.cancel()
                            listener?.onAdDisplayed(ad)
                        }
                        // Revenue is reported on impression, not on show.
                        FullscreenAdEvent.Impression -> revenueListener?.onAdRevenuePaid(ad)
                        FullscreenAdEvent.Click -> listener?.onAdClicked(ad)
                        // Rewards reach only a listener that is a CloudXRewardedListener.
                        FullscreenAdEvent.Reward -> (listener as? CloudXRewardedListener)?.onUserRewarded(ad)
                        // Hide ends the show: the wrapper is destroyed, and cancelling the parent
                        // stops both the collector and the timer.
                        FullscreenAdEvent.Hide -> {
                            listener?.onAdHidden(ad)
                            wrapper.destroy()
                            showing.cancel()
                        }
                        is FullscreenAdEvent.Error -> {
                            listener?.onAdDisplayFailed(ad, fullscreenEvent.error)
                            wrapper.destroy()
                            showing.cancel()
                        }
                        // Events that the mapping drops are ignored.
                        null -> Unit
                    }
                }
            }
            // Runs on the main thread after the collector has subscribed.
            wrapper.show(activity)
        }
    }

    fun destroy() {
        // Cancelling the scope stops any running load or show; the held ad is then destroyed.
        scope.cancel()
        loaded?.destroy()
        loaded = null
    }

    private fun W.toAd(placement: String?, customData: String?) =
        CloudXAd(adUnitId, adFormat, networkNameRaw, networkPlacement, revenue, placement, customData)

    companion object {
        const val SHOW_CONFIRMATION_TIMEOUT_MS = 5_000L
    }
}
