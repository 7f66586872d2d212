/*
 * Holds what adapter resolution produced: the creative renderer, per-network factory maps, and,
 * kept apart from them, the set of networks whose initializer succeeded.
 */
package io.cloudx.sdk.internal.initialization

import io.cloudx.sdk.adapter.CloudXAdViewAdapterFactory
import io.cloudx.sdk.adapter.CloudXAdapterBidRequestExtrasProvider
import io.cloudx.sdk.adapter.CloudXAppOpenAdapterFactory
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterFactory
import io.cloudx.sdk.adapter.CloudXRewardedAdapterFactory
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.renderer.CreativeRenderer
import java.util.Collections

/**
 * Each map holds only the networks whose class was found; a network can have factories here and
 * still be unready, so callers check AdapterReadinessRegistry as well.
 */
internal class AdapterFactories(
    val renderer: CreativeRenderer,
    val interstitials: Map<AdNetwork, CloudXInterstitialAdapterFactory>,
    val appOpens: Map<AdNetwork, CloudXAppOpenAdapterFactory>,
    val rewardedInterstitials: Map<AdNetwork, CloudXRewardedAdapterFactory>,
    val banners: Map<AdNetwork, CloudXAdViewAdapterFactory>,
    val adapterBidRequestExtrasProviders: Map<AdNetwork, CloudXAdapterBidRequestExtrasProvider>,
)

/** The networks whose initializer has succeeded. */
internal class AdapterReadinessRegistry {
    /**
     * A synchronized set, so marks made during initialization and checks from other threads see
     * the same contents; marking a network twice changes nothing.
     */
    private val ready = Collections.synchronizedSet(mutableSetOf<AdNetwork>())

    fun markReady(network: AdNetwork) {
        ready.add(network)
    }

    fun isReady(network: AdNetwork) = network in ready
}
