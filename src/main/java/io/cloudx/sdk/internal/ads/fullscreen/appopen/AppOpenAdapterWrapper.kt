/*
 * Defines the app-open wrapper's event set and the wrapper that maps the shared fullscreen events
 * onto it; the set has no reward event.
 */
package io.cloudx.sdk.internal.ads.fullscreen.appopen

import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.adapter.CloudXAppOpenAdapter
import io.cloudx.sdk.adapter.CloudXAppOpenAdapterListener
import io.cloudx.sdk.internal.ads.AdLifecycleTracker
import io.cloudx.sdk.internal.ads.fullscreen.FullscreenAdEvent
import io.cloudx.sdk.internal.ads.fullscreen.FullscreenAdapterWrapper

/**
 * An app-open wrapper is the generic fullscreen wrapper typed to the app-open event set.
 */
internal typealias AppOpenAdapterWrapper = FullscreenAdapterWrapper<AppOpenAdapterWrapperEvent>

internal sealed class AppOpenAdapterWrapperEvent {
    object Show : AppOpenAdapterWrapperEvent()
    object Click : AppOpenAdapterWrapperEvent()
    object Hide : AppOpenAdapterWrapperEvent()
    object Impression : AppOpenAdapterWrapperEvent()
    class Error(val error: CloudXError) : AppOpenAdapterWrapperEvent()
}

/**
 * Passes its fields to the base class unchanged and listens to an app-open adapter.
 */
internal class AppOpenAdapterWrapperImpl(
    adUnitId: String,
    networkNameRaw: String,
    networkPlacement: String?,
    revenue: Double,
    lifecycleTracker: AdLifecycleTracker,
    auctionPayload: String?,
    bidPayload: String?,
    arbiterAuctionPayload: String?,
    arbiterBidPayload: String?,
    createAdapter: (CloudXAppOpenAdapterListener) -> CloudXAppOpenAdapter,
) : AppOpenAdapterWrapper(
    adUnitId, networkNameRaw, networkPlacement, revenue, lifecycleTracker,
    auctionPayload, bidPayload, arbiterAuctionPayload, arbiterBidPayload,
), CloudXAppOpenAdapterListener {

    /**
     * Created during construction with this wrapper as its listener, so the base class's load and
     * show reach it.
     */
    override val adapter = createAdapter(this)

    /**
     * Maps one to one, except that Reward becomes null and is never emitted; impressions and
     * clicks still reach the lifecycle tracker.
     */
    override fun toEvent(event: FullscreenAdEvent): AppOpenAdapterWrapperEvent? = when (event) {
        FullscreenAdEvent.Show -> AppOpenAdapterWrapperEvent.Show
        FullscreenAdEvent.Click -> AppOpenAdapterWrapperEvent.Click
        FullscreenAdEvent.Hide -> AppOpenAdapterWrapperEvent.Hide
        FullscreenAdEvent.Impression -> AppOpenAdapterWrapperEvent.Impression
        is FullscreenAdEvent.Error -> AppOpenAdapterWrapperEvent.Error(event.error)
        FullscreenAdEvent.Reward -> null
    }
}
