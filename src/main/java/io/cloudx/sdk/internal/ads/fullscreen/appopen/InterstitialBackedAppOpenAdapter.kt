package io.cloudx.sdk.internal.ads.fullscreen.appopen

import android.app.Activity
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.adapter.CloudXAppOpenAdapter
import io.cloudx.sdk.adapter.CloudXAppOpenAdapterListener
import io.cloudx.sdk.adapter.CloudXFullscreenAdapter
import io.cloudx.sdk.adapter.CloudXFullscreenAdapterListener
import io.cloudx.sdk.adapter.CloudXInterstitialAdapter
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterListener

/** An interstitial adapter standing in as an app-open adapter. */
internal class InterstitialBackedAppOpenAdapter(
    private val interstitialAdapter: CloudXInterstitialAdapter,
) : CloudXAppOpenAdapter, CloudXFullscreenAdapter by interstitialAdapter

/**
 * Forwards the fullscreen listener calls to this app-open listener.
 */
internal fun CloudXAppOpenAdapterListener.asInterstitialAdapterListener(): CloudXInterstitialAdapterListener =
    object : CloudXInterstitialAdapterListener, CloudXFullscreenAdapterListener by this {}

/** Stands where no adapter could be made: loading reports [error]. */
internal class FailedInterstitialAdapter(
    private val listener: CloudXInterstitialAdapterListener,
    private val error: CloudXError,
) : CloudXInterstitialAdapter {
    /**
     * Reports synchronously, so the caller's load sees the error as soon as it asks.
     */
    override fun load() = listener.onLoadError(error)

    /**
     * Show reports through onError, not onLoadError.
     */
    override fun show(activity: Activity) = listener.onError(error)

    override fun destroy() = Unit
}
