/*
 * Builds the JSON signals block of a bid request. BidSignalsProvider fills in the SDK, device,
 * session, user and realized-price parts, and asks AdapterBidRequestExtrasCollector for each
 * network's extras. The collector starts one coroutine per ready provider and joins them all.
 * signals therefore suspends until every provider has answered, timed out or failed.
 */
package io.cloudx.sdk.internal.bid

import android.content.Context
import io.cloudx.sdk.CloudX
import io.cloudx.sdk.adapter.CloudXAdapterBidRequestExtrasProvider
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.advertisingid.AdvertisingIdProvider
import io.cloudx.sdk.internal.deviceinfo.DeviceInfoProvider
import io.cloudx.sdk.internal.initialization.AdapterReadinessRegistry
import io.cloudx.sdk.internal.realizedprice.RealizedPriceStore
import io.cloudx.sdk.internal.realizedprice.toJson
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.tracker.SessionMetricsTracker
import io.cloudx.sdk.internal.wire.v2.SDKBlockProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

/**
 * Asks every ready network for its bid request extras, in parallel; a network with a timeout gets
 * that long to answer and is left out when it does not.
 */
internal class AdapterBidRequestExtrasCollector(
    private val context: Context,
    private val providers: Map<AdNetwork, CloudXAdapterBidRequestExtrasProvider>,
    private val readinessRegistry: AdapterReadinessRegistry,
    private val bidderInitData: Map<AdNetwork, Map<String, String>>,
    private val bidderTimeoutsMs: Map<AdNetwork, Long>,
    private val telemetryMetricsTracker: MetricsTelemetryTracker,
) {
    private val logger = CXLogger.forComponent("AdapterBidRequestExtrasCollector")

    suspend fun collect(): Map<AdNetwork, Map<String, String>> = coroutineScope {
        // Readiness is checked on each collect, so a network that becomes ready later is included
        // in the following requests.
        providers.filterKeys { readinessRegistry.isReady(it) }.map { (network, provider) ->
            async {
                val started = System.currentTimeMillis()
                val extras = try {
                    // With no timeout for a network, its provider is awaited without limit.
                    // Because awaitAll waits for every provider, a slow one delays the whole
                    // request.
                    val timeout = bidderTimeoutsMs[network]
                    val ask = suspend { provider.extras(context, bidderInitData[network].orEmpty()) }
                    // withTimeoutOrNull gives null on timeout, which is handled like a failure:
                    // the network is left out.
                    if (timeout == null) ask() else withTimeoutOrNull(timeout) { ask() }
                } catch (e: Exception) {
                    logger.w("Bid request extras of $network failed: ${e.message}")
                    null
                }
                // Latency is recorded for every network, whether it answered, timed out or threw.
                telemetryMetricsTracker.record("bid_request_extras", System.currentTimeMillis() - started, mapOf("network" to network.networkName))
                extras?.let { network to it }
            }
        }.awaitAll().filterNotNull().toMap()
    }
}

/** Everything a bid request says about the app, device, user and session. */
internal class BidSignalsProvider(
    private val sessionMetricsTracker: SessionMetricsTracker,
    private val sdkBlockProvider: SDKBlockProvider,
    private val bidRequestExtrasCollector: AdapterBidRequestExtrasCollector,
    private val configPayload: String?,
    private val deviceInfoProvider: DeviceInfoProvider,
    private val advertisingIdProvider: AdvertisingIdProvider,
    private val realizedPriceStore: RealizedPriceStore,
) {
    /**
     * The puts run in order: the advertising id is read on IO first, then the extras are
     * collected. A null ifa or hashedUserId removes its key instead of sending null. Bidder extras
     * are keyed by networkName.
     */
    suspend fun signals(): JSONObject = JSONObject()
        .put("sdk", sdkBlockProvider.create())
        .put("device", deviceInfoProvider.deviceInfo)
        .put("ifa", withContext(Dispatchers.IO) { advertisingIdProvider.advertisingId() })
        .put("session", sessionMetricsTracker.toJson())
        .put("configPayload", configPayload)
        .put("user", JSONObject()
            .put("hashedUserId", CloudX.hashedUserId)
            .put("appKeyValues", JSONObject(CloudX.appKeyValues.toMap()))
            .put("userKeyValues", JSONObject(CloudX.userKeyValues.toMap())))
        .put("bidderExtras", JSONObject(bidRequestExtrasCollector.collect().mapKeys { it.key.networkName }))
        .put("realizedPrices", realizedPriceStore.toJson())
}
