/*
 * Base for fullscreen wrappers that act as their adapter's listener. load calls the adapter and
 * waits until onLoad or onLoadError completes a deferred. Reports after that pass through toEvent
 * and are emitted on a shared flow, which FullscreenAdManager collects during a show.
 */
package io.cloudx.sdk.internal.ads.fullscreen

import android.app.Activity
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.adapter.CloudXFullscreenAdapter
import io.cloudx.sdk.adapter.CloudXFullscreenAdapterListener
import io.cloudx.sdk.internal.ads.AdLifecycleTracker
import io.cloudx.sdk.internal.ads.AdapterWrapper
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toSuccess
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

/**
 * Listens to a fullscreen adapter: its load result completes [load], and what it reports while
 * shown goes to the lifecycle tracker and out as events of type [E].
 */
internal abstract class FullscreenAdapterWrapper<E>(
    override val adUnitId: String,
    override val networkNameRaw: String,
    override val networkPlacement: String?,
    override val revenue: Double,
    private val lifecycleTracker: AdLifecycleTracker,
    val auctionPayload: String?,
    val bidPayload: String?,
    val arbiterAuctionPayload: String?,
    val arbiterBidPayload: String?,
) : AdapterWrapper, CloudXFullscreenAdapterListener {

    /**
     * Supplied by subclasses, which create it with themselves as its listener.
     */
    protected abstract val adapter: CloudXFullscreenAdapter

    /** Turns a reported event into this format's event; null drops it. */
    protected abstract fun toEvent(event: FullscreenAdEvent): E?

    private val _events = MutableSharedFlow<E>(extraBufferCapacity = 16)
    /**
     * The flow has no replay, so an event emitted while nobody is collecting is dropped.
     */
    val events: SharedFlow<E> = _events
    private val loadResult = CompletableDeferred<CXResult<Unit>>()

    /**
     * Suspends until the first load report, with no time limit of its own.
     */
    override suspend fun load(): CXResult<Unit> {
        adapter.load()
        return loadResult.await()
    }

    fun show(activity: Activity) = adapter.show(activity)

    override fun destroy() = adapter.destroy()

    override fun onLoad() {
        loadResult.complete(Unit.toSuccess())
    }

    override fun onLoadError(error: CloudXError) {
        loadResult.complete(CXResult.Failure(error))
    }

    override fun onShow() = emit(FullscreenAdEvent.Show)

    /**
     * Impressions and clicks reach the lifecycle tracker even when toEvent drops them.
     */
    override fun onImpression() {
        lifecycleTracker.onImpression()
        emit(FullscreenAdEvent.Impression)
    }

    override fun onClick() {
        lifecycleTracker.onClick()
        emit(FullscreenAdEvent.Click)
    }

    override fun onHide() = emit(FullscreenAdEvent.Hide)

    override fun onError(error: CloudXError) = emit(FullscreenAdEvent.Error(error))

    protected fun emit(event: FullscreenAdEvent) {
        // tryEmit never suspends: with a collector, up to 16 events can wait in the buffer, and
        // any event beyond that is not delivered.
        toEvent(event)?.let { _events.tryEmit(it) }
    }
}
