/*
 * Gives the public fullscreen ad interface two forms. One forwards every call to a
 * FullscreenAdManager. The other serves a unit that cannot load, answering every load and show
 * with the same error.
 */
package io.cloudx.sdk.internal.ads.fullscreen

import android.app.Activity
import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXAdListener
import io.cloudx.sdk.CloudXAdRevenueListener
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXFullscreenAd

/** The public ad over a FullscreenAdManager, for the interstitial and rewarded managers. */
internal abstract class ManagedFullscreenAd<L : CloudXAdListener>(val fullscreenAdManager: FullscreenAdManager<*, *>) : CloudXFullscreenAd<L> {
    /**
     * The setter passes the listener to the manager, which is what actually calls it.
     */
    override var listener: L? = null
        set(value) {
            field = value
            fullscreenAdManager.setListener(value)
        }

    override var revenueListener: CloudXAdRevenueListener? = null
        set(value) {
            field = value
            fullscreenAdManager.setRevenueListener(value)
        }

    /**
     * Load, show and the rest only delegate; threading and state are handled in the manager.
     */
    override fun load() = fullscreenAdManager.load()

    override fun isAdReady() = fullscreenAdManager.isAdReady()

    override fun show(activity: Activity, placement: String?, customData: String?) = fullscreenAdManager.show(activity, placement, customData)

    override fun setExtraParameter(key: String, value: Any?) = fullscreenAdManager.setExtraParameter(key, value)

    override fun destroy() = fullscreenAdManager.destroy()
}

/** The ad of a unit that cannot load: every load fails with [error], every show too. */
internal class UnavailableAd<L : CloudXAdListener>(
    private val adUnitId: String,
    private val adFormat: CloudXAdFormat,
    private val error: CloudXError,
) : CloudXFullscreenAd<L> {
    override var listener: L? = null
    override var revenueListener: CloudXAdRevenueListener? = null

    /**
     * Fails synchronously on the caller's thread, unlike the managed ad, whose callbacks come on
     * the main thread.
     */
    override fun load() {
        listener?.onAdLoadFailed(adUnitId, error)
    }

    override fun isAdReady() = false

    /**
     * The reported ad carries only the unit, format, placement and custom data.
     */
    override fun show(activity: Activity, placement: String?, customData: String?) {
        listener?.onAdDisplayFailed(CloudXAd(adUnitId, adFormat, placement = placement, customData = customData), error)
    }

    /**
     * Extras are discarded, since no request is ever made.
     */
    override fun setExtraParameter(key: String, value: Any?) = Unit

    override fun destroy() = Unit
}
