/*
 * Resolves adapter classes by reflection and runs their initializers. resolveAndInitialize loads
 * the renderer first, then, for each bidder other than CloudX, looks up one class per role. It
 * runs the initializers one after another, records an adapter_init metric for each and marks the
 * successes in the registry. Last, it builds AdapterFactories from whichever factory classes were
 * found.
 */
package io.cloudx.sdk.internal.initialization

import android.content.Context
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.adapter.CloudXAdapterInitializer
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.renderer.CreativeRenderer
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toSuccess
import io.cloudx.sdk.toCloudXError

/**
 * Finds each configured bidder's adapter classes by name (see CloudXAdapterInitializer's package)
 * and the creative renderer, then initializes every network that has an initializer. A network
 * whose initializer fails is reported and left unready; a missing renderer fails the whole step.
 */
internal class AdapterInitializerService(
    private val classLoader: ClassLoader = AdapterInitializerService::class.java.classLoader!!,
) {
    private val logger = CXLogger.forComponent("AdapterInitializerService")

    suspend fun resolveAndInitialize(
        context: Context,
        bidderConfigs: Map<AdNetwork, Config.Bidder>,
        metricsTracker: MetricsTelemetryTracker,
        errorTracker: EventTelemetryTracker,
        readinessRegistry: AdapterReadinessRegistry,
        testMode: Boolean,
    ): CXResult<AdapterFactories> {
        // Returning here means no initializer runs and no network is marked ready.
        val renderer = instance<CreativeRenderer>(CreativeRenderer.RENDERER_CLASS)
            ?: return CXResult.Failure(CloudXErrorCode.ADAPTER_NOT_FOUND.toCloudXError("Creative renderer not found"))
        // CloudX is removed from the key set, so no reflective lookup is made for it.
        val networks = bidderConfigs.keys - AdNetwork.CloudX
        // Each lookup drops networks whose class is absent and builds new instances for classes
        // that are not Kotlin objects; a class of the wrong type passes the unchecked cast and
        // fails only when used.
        fun <T> find(suffix: String) = networks.mapNotNull { network -> instance<T>(adapterClass(network, suffix))?.let { network to it } }.toMap()

        for ((network, initializer) in find<CloudXAdapterInitializer>("Initializer")) {
            val started = System.currentTimeMillis()
            // initialize returns null on success and an error otherwise; a thrown Exception
            // becomes an error too, so one failing network does not stop the loop.
            val error = try {
                // getValue cannot miss, since networks comes from the keys of bidderConfigs.
                initializer.initialize(context, bidderConfigs.getValue(network).initData, testMode)
            } catch (e: Exception) {
                e.toCloudXError()
            }
            // The value is the wall-clock time the call took, and the success tag is the text
            // "true" or "false".
            metricsTracker.record("adapter_init", System.currentTimeMillis() - started, mapOf("network" to network.networkName, "success" to (error == null).toString()))
            if (error == null) {
                readinessRegistry.markReady(network)
            } else {
                logger.w("Adapter $network failed to initialize: $error")
                errorTracker.trackError("adapter_init:$network", error)
            }
        }
        return AdapterFactories(
            renderer = renderer,
            interstitials = find("InterstitialFactory"),
            appOpens = find("AppOpenFactory"),
            rewardedInterstitials = find("RewardedFactory"),
            banners = find("BannerFactory"),
            adapterBidRequestExtrasProviders = find("BidRequestExtrasProvider"),
        ).toSuccess()
    }

    /**
     * For a network named Foo and the suffix "Initializer" this gives
     * io.cloudx.adapter.foo.FooInitializer.
     */
    private fun adapterClass(network: AdNetwork, suffix: String) =
        "io.cloudx.adapter.${network.networkName.lowercase()}.${network.networkName}$suffix"

    /** A Kotlin object's INSTANCE, else a new instance; null when the class is absent. */
    @Suppress("UNCHECKED_CAST")
    private fun <T> instance(className: String): T? = try {
        // Only ClassNotFoundException gives null; a class that loads but cannot be built throws
        // out of this method.
        val type = Class.forName(className, true, classLoader)
        (runCatching { type.getField("INSTANCE").get(null) }.getOrNull() ?: type.getDeclaredConstructor().newInstance()) as T
    } catch (e: ClassNotFoundException) {
        null
    }
}
