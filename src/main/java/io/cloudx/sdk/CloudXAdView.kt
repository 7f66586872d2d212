/*
 * FrameLayout that hosts one banner or MREC. At construction it looks up the ad unit, keeping it
 * only when its type matches the view's, and builds a loader whose adapter events are relaunched
 * on the view's main-thread scope. load runs one load at a time, swaps the new adapter's view in
 * and destroys the old adapter; a failure leaves the shown ad alone. startAutoRefresh calls load
 * every refreshRateMillis, and destroy cancels the scope, which ends both the load and refresh
 * jobs.
 */
package io.cloudx.sdk

import android.content.Context
import android.view.ViewGroup
import android.widget.FrameLayout
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.CXSdkContext
import io.cloudx.sdk.internal.ads.banner.AdViewAdapterWrapper
import io.cloudx.sdk.internal.ads.banner.AdViewEvent
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.util.CXResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** A banner or MREC; a failed load keeps the old ad. Call from the main thread; listeners are called on it. */
class CloudXAdView internal constructor(
    context: Context,
    private val adUnitId: String,
    adType: AdType.AdView,
    sdkContext: CXSdkContext?,
) : FrameLayout(context) {
    private val logger = CXLogger.forComponent("CloudXAdView")
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val format = if (adType == AdType.AdView.MREC) CloudXAdFormat.MREC else CloudXAdFormat.BANNER

    var listener: CloudXAdViewListener? = null
    var revenueListener: CloudXAdRevenueListener? = null

    /** Sent with the next bid request and given to listeners in [CloudXAd]. */
    var placement: String? = null
    var customData: String? = null

    /**
     * Changed only by setExtraParameter and read at every bid request through bidRequestExtras.
     */
    private val extraParameters = mutableMapOf<String, Any>()

    /**
     * Computed once from the context given at construction; reused for every load when there is no
     * loader.
     */
    private val unavailableError = CloudX.unavailableError(sdkContext, adUnitId, format)

    /**
     * An MREC view with a Banner unit, or the reverse, gets null here and so also has no loader.
     */
    private val adUnit = sdkContext?.config?.adUnits?.get(adUnitId)
        ?.takeIf { if (adType == AdType.AdView.MREC) it is Config.AdUnit.MREC else it is Config.AdUnit.Banner }

    /**
     * adUnit is non-null only when sdkContext was non-null, so the !! holds. Events are moved onto
     * scope, so listeners run on the main thread.
     */
    private val adLoader = adUnit?.let { unit ->
        sdkContext!!.adView.createAdLoader(context, unit, adType, ::bidRequestExtras) { wrapper, event ->
            scope.launch { onAdEvent(wrapper, event) }
        }
    }

    private var current: AdViewAdapterWrapper? = null
    private var loadJob: Job? = null
    private var refreshJob: Job? = null

    /**
     * Passed by reference, so every bid request reads the current values. Pairs added later win:
     * with extra "placement" set to "a" and placement "b", the request gets "b".
     */
    private fun bidRequestExtras(): Map<String, Any?> =
        extraParameters + listOfNotNull(placement?.let { "placement" to it }, customData?.let { "customData" to it })

    private fun ad(wrapper: AdViewAdapterWrapper) =
        CloudXAd(adUnitId, format, wrapper.networkNameRaw, wrapper.networkPlacement, wrapper.revenue, placement, customData)

    fun load() {
        // A second load while one is active is dropped, with only a debug log.
        if (loadJob?.isActive == true) return logger.d("$adUnitId: load already in progress")
        loadJob = scope.launch {
            // Without a loader, every load fails with the error from construction.
            when (val result = adLoader?.load() ?: CXResult.Failure(unavailableError)) {
                is CXResult.Success -> {
                    val wrapper = result.value
                    // The old adapter is destroyed only after a new one has loaded, which is why a
                    // failed load keeps the old ad.
                    current?.destroy()
                    current = wrapper
                    removeAllViews()
                    addView(wrapper.view, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
                    listener?.onAdLoaded(ad(wrapper))
                }
                is CXResult.Failure -> listener?.onAdLoadFailed(adUnitId, result.error)
            }
        }
    }

    private fun onAdEvent(wrapper: AdViewAdapterWrapper, event: AdViewEvent) {
        val ad = ad(wrapper)
        when (event) {
            // Reports the impression as displayed first, then as revenue paid, with the same
            // CloudXAd.
            AdViewEvent.Impression -> {
                listener?.onAdDisplayed(ad)
                revenueListener?.onAdRevenuePaid(ad)
            }
            AdViewEvent.Click -> listener?.onAdClicked(ad)
        }
    }

    fun startAutoRefresh() {
        // Without a matching ad unit there is no interval, and the call only logs a warning.
        val interval = adUnit?.refreshRateMillis
            ?: return logger.w("$adUnitId: auto refresh needs an initialized SDK and a ${format.name} ad unit")
        // Calling again while the refresh job is running does nothing.
        if (refreshJob?.isActive == true) return
        refreshJob = scope.launch {
            while (true) {
                // Waits before the first reload, so the first refresh comes one interval after the
                // start; ticks that land during an active load are dropped by load's guard.
                delay(interval)
                load()
            }
        }
    }

    fun stopAutoRefresh() {
        refreshJob?.cancel()
    }

    fun setExtraParameter(key: String, value: Any?) {
        if (value == null) extraParameters.remove(key) else extraParameters[key] = value
    }

    fun destroy() {
        // Cancels the load, refresh and pending event coroutines; coroutines launched on the scope
        // afterwards are cancelled before they run.
        scope.cancel()
        current?.destroy()
        current = null
        removeAllViews()
        (parent as? ViewGroup)?.removeView(this)
    }
}
