/*
 * Builds the interstitial form: a wrapper whose events are the shared fullscreen events minus
 * Reward, and a manager that exposes them through the public interstitial interface.
 */
package io.cloudx.sdk.internal.ads.fullscreen.interstitial

import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXInterstitialAd
import io.cloudx.sdk.CloudXInterstitialListener
import io.cloudx.sdk.adapter.CloudXInterstitialAdapter
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterListener
import io.cloudx.sdk.internal.ads.AdLifecycleTracker
import io.cloudx.sdk.internal.ads.AdLoader
import io.cloudx.sdk.internal.ads.fullscreen.FullscreenAdEvent
import io.cloudx.sdk.internal.ads.fullscreen.FullscreenAdManager
import io.cloudx.sdk.internal.ads.fullscreen.FullscreenAdapterWrapper
import io.cloudx.sdk.internal.ads.fullscreen.ManagedFullscreenAd

/**
 * Interstitial wrappers emit the shared event type directly.
 */
internal typealias InterstitialAdapterWrapper = FullscreenAdapterWrapper<FullscreenAdEvent>

internal class InterstitialAdapterWrapperImpl(
    adUnitId: String,
    networkNameRaw: String,
    networkPlacement: String?,
    revenue: Double,
    lifecycleTracker: AdLifecycleTracker,
    auctionPayload: String?,
    bidPayload: String?,
    arbiterAuctionPayload: String?,
    arbiterBidPayload: String?,
    createAdapter: (CloudXInterstitialAdapterListener) -> CloudXInterstitialAdapter,
) : InterstitialAdapterWrapper(
    adUnitId, networkNameRaw, networkPlacement, revenue, lifecycleTracker,
    auctionPayload, bidPayload, arbiterAuctionPayload, arbiterBidPayload,
), CloudXInterstitialAdapterListener {

    // Built while the wrapper is constructed, with the wrapper itself passed as the adapter's
    // listener.
    override val adapter = createAdapter(this)

    // Every event passes except Reward, which returns null and is not emitted.
    override fun toEvent(event: FullscreenAdEvent) = event.takeIf { it != FullscreenAdEvent.Reward }
}

/**
 * The event mapping { this } is the identity, because wrapper events already are fullscreen
 * events. The timeout defaults to 5000 ms, and the tag names the manager's logger.
 */
internal class InterstitialManager(
    adUnitId: String,
    adLoader: AdLoader<InterstitialAdapterWrapper>,
    callbackTimeoutMillis: Long = FullscreenAdManager.SHOW_CONFIRMATION_TIMEOUT_MS,
) : ManagedFullscreenAd<CloudXInterstitialListener>(
    FullscreenAdManager<InterstitialAdapterWrapper, FullscreenAdEvent>(
        "InterstitialManager", adUnitId, CloudXAdFormat.INTERSTITIAL, adLoader, { this }, callbackTimeoutMillis,
    )
), CloudXInterstitialAd
