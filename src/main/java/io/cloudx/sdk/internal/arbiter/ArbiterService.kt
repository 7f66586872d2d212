/*
 * Runs the arbiter exchange. ArbiterRequestProvider turns the caller's bids into a JSON request
 * carrying the SDK block, the config payload and the realized prices. ArbiterApi posts that
 * request with a hard deadline. ArbiterService launches the whole exchange on its own IO scope,
 * parses the server's winner and hands the result to the listener. A network error, a timeout,
 * malformed JSON and an unknown platform all collapse into ArbiterNoneResult, so each arbiter call
 * ends in one onCompleted.
 */
package io.cloudx.sdk.internal.arbiter

import io.cloudx.sdk.internal.util.toStringMap
import android.content.Context
import io.cloudx.sdk.AdMobBid
import io.cloudx.sdk.ArbiterNoneResult
import io.cloudx.sdk.CloudXArbiterBid
import io.cloudx.sdk.CloudXArbiterConfiguration
import io.cloudx.sdk.CloudXArbiterListener
import io.cloudx.sdk.CloudXArbiterPlatform
import io.cloudx.sdk.CloudXArbiterResult
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.realizedprice.RealizedPriceStore
import io.cloudx.sdk.internal.realizedprice.toJson
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.util.postForResult
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.wire.v2.SDKBlockProvider
import io.cloudx.sdk.toCloudXError
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONArray
import org.json.JSONObject

/** Each bid's "id" is its index in the list; the server names the winner by it. */
internal class ArbiterRequestProvider(
    private val sdkBlockProvider: SDKBlockProvider,
    private val configPayload: String?,
    private val realizedPriceStore: RealizedPriceStore,
) {
    /**
     * The index becomes the bid id, so the first bid is "0", the second "1", and so on. A winner's
     * id can therefore be traced back to its position in configuration.bids.
     */
    fun create(bids: List<CloudXArbiterBid>): JSONObject = JSONObject()
        .put("sdk", sdkBlockProvider.create())
        .put("configPayload", configPayload)
        .put("realizedPrices", realizedPriceStore.toJson())
        .put("bids", JSONArray(bids.mapIndexed { index, bid -> bid.toJson(index.toString()) }))

    private fun CloudXArbiterBid.toJson(id: String): JSONObject {
        // The extras map is copied into a JSON object as it is.
        val json = JSONObject().put("id", id).put("platform", platform.name).put("extras", JSONObject(extras))
        // An AdMobBid takes its price from manualRevenuePerImpressionUSD. Any other bid parses
        // extras["price"]: "1.25" gives 1.25, while "abc", "NaN" or "Infinity" gives null. Putting
        // null removes the key, so such a bid carries no price field at all.
        return if (this is AdMobBid) json.put("price", manualRevenuePerImpressionUSD).put("adUnitId", adUnitId).put("networkName", networkName)
        else json.put("price", extras["price"]?.toDoubleOrNull()?.takeIf { it.isFinite() })
    }
}

internal class ArbiterApi(context: Context, private val endpoint: String, private val timeoutMs: Long) {
    /**
     * Each ArbiterApi owns a scope, so a stuck post keeps running there rather than in the
     * caller's coroutine.
     */
    private val scope = ThreadUtils.createIOScope("ArbiterApi")

    /** Gives up after timeoutMs even when the connection is still blocked. */
    suspend fun arbitrate(request: JSONObject, appKey: String): CXResult<String> {
        // The connection gets the same timeout, as an Int. Running the post in a separate async
        // lets the caller stop waiting even if postForResult ignores cancellation.
        val call = scope.async { postForResult(endpoint, request.toString(), appKey, timeoutMs.toInt()) }
        // await returns a non-null CXResult, so the elvis branch is taken only when the deadline
        // passes. The abandoned call is then cancelled.
        return withTimeoutOrNull(timeoutMs) { call.await() }
            ?: CloudXErrorCode.NETWORK_ERROR.toCloudXError("timed out after $timeoutMs ms").toFailure().also { call.cancel() }
    }
}

/** The listener hears on the main thread: the server's winner, or NONE on any failure. */
internal class ArbiterService(
    private val appKey: String,
    private val api: ArbiterApi,
    private val requestProvider: ArbiterRequestProvider,
) {
    private val logger = CXLogger.forComponent("ArbiterService")
    private val scope = ThreadUtils.createIOScope("ArbiterService")

    /**
     * Returns at once. All work, including building the request, happens in the launched
     * coroutine.
     */
    fun arbiter(configuration: CloudXArbiterConfiguration, listener: CloudXArbiterListener) {
        scope.launch {
            val result = try {
                // The request is built inside the try, so a failure while building it also becomes
                // NONE rather than escaping the coroutine.
                when (val response = api.arbitrate(requestProvider.create(configuration.bids), appKey)) {
                    is CXResult.Success -> parseWinner(response.value)
                    is CXResult.Failure -> ArbiterNoneResult.also { logger.w("arbiter failed: ${response.error}") }
                }
            } catch (e: Exception) {
                // This catch turns a JSONException or an unknown platform name raised by
                // parseWinner into NONE.
                ArbiterNoneResult.also { logger.w("arbiter failed: ${e.message}") }
            }
            // Only the delivery moves to the main thread. Parsing and the network call stay on IO.
            withContext(Dispatchers.Main) { listener.onCompleted(result) }
        }
    }

    private fun parseWinner(body: String): CloudXArbiterResult {
        val json = JSONObject(body)
        // valueOf matches exact, case-sensitive constant names. Any other string throws
        // IllegalArgumentException, which the caller turns into NONE.
        val platform = CloudXArbiterPlatform.valueOf(json.getString("platform"))
        // A bidId that is missing or JSON null becomes null. id is required. platformName falls
        // back to the enum name.
        return ArbiterWinner(
            bidId = if (json.isNull("bidId")) null else json.getString("bidId"),
            id = json.getString("id"),
            platform = platform,
            platformName = json.optString("platformName", platform.name),
            extras = json.optJSONObject("extras").toStringMap(),
        )
    }

    /**
     * This is the only implementation of CloudXArbiterResult built here, and it is private, so
     * winners come only from parseWinner.
     */
    private class ArbiterWinner(
        override val bidId: String?,
        override val id: String,
        override val platform: CloudXArbiterPlatform,
        override val platformName: String,
        override val extras: Map<String, String>,
    ) : CloudXArbiterResult
}
