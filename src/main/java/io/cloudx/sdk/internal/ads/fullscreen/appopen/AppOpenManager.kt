/*
 * Implements the public app-open ad by forwarding every call to one FullscreenAdManager set up for
 * the APP_OPEN format. That manager owns loading, readiness, showing and teardown through the
 * supplied AdLoader. This class only stores the listeners and passes them on, and it translates
 * app-open wrapper events into the unified fullscreen events.
 */
package io.cloudx.sdk.internal.ads.fullscreen.appopen

import android.app.Activity
import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXAdRevenueListener
import io.cloudx.sdk.CloudXAppOpenAd
import io.cloudx.sdk.CloudXAppOpenListener
import io.cloudx.sdk.internal.ads.AdLoader
import io.cloudx.sdk.internal.ads.fullscreen.FullscreenAdEvent
import io.cloudx.sdk.internal.ads.fullscreen.FullscreenAdManager

internal class AppOpenManager(
    private val adUnitId: String,
    private val adLoader: AdLoader<AppOpenAdapterWrapper>,
    showConfirmationTimeoutMs: Long = FullscreenAdManager.SHOW_CONFIRMATION_TIMEOUT_MS,
) : CloudXAppOpenAd {

    /**
     * The initial null does not run the setter, so the property can be declared before
     * fullscreenAdManager exists. Each later assignment is both stored here and pushed into the
     * manager.
     */
    override var listener: CloudXAppOpenListener? = null
        set(value) {
            field = value
            fullscreenAdManager.setListener(value)
        }

    /**
     * Follows the same pattern as listener: the initial null skips the setter, and later values
     * are forwarded to the manager.
     */
    override var revenueListener: CloudXAdRevenueListener? = null
        set(value) {
            field = value
            fullscreenAdManager.setRevenueListener(value)
        }

    /**
     * The mapper runs with the adapter-wrapper event as its receiver.
     */
    val fullscreenAdManager = FullscreenAdManager<AppOpenAdapterWrapper, AppOpenAdapterWrapperEvent>(
        "AppOpenManager",
        adUnitId,
        CloudXAdFormat.APP_OPEN,
        adLoader,
        { _: CloudXAd ->
            // Map the event to the unified FullscreenAdEvent
            when (this) {
                AppOpenAdapterWrapperEvent.Show -> FullscreenAdEvent.Show
                is AppOpenAdapterWrapperEvent.Click -> FullscreenAdEvent.Click
                AppOpenAdapterWrapperEvent.Hide -> FullscreenAdEvent.Hide
                AppOpenAdapterWrapperEvent.Impression -> FullscreenAdEvent.Impression
                is AppOpenAdapterWrapperEvent.Error -> FullscreenAdEvent.Error(error)
            }
        },
        showConfirmationTimeoutMs = showConfirmationTimeoutMs,
    )

    override fun destroy() {
        fullscreenAdManager.destroy()
    }

    override fun isAdReady(): Boolean {
        return fullscreenAdManager.isAdReady()
    }

    override fun load() {
        fullscreenAdManager.load()
    }

    override fun setExtraParameter(key: String, value: Any?) {
        fullscreenAdManager.setExtraParameter(key, value)
    }

    override fun show(activity: Activity, placement: String?, customData: String?) {
        fullscreenAdManager.show(activity, placement, customData)
    }
}
