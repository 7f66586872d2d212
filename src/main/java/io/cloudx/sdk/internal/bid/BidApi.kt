/*
 * Fetches and parses an auction answer. BidApi first asks the override loader for a body, and
 * posts to the auction only when the loader gives nothing. A 200 body, or the override, is turned
 * into an AuctionResponse by jsonToBidResponse. The latency metric runs from the start of invoke
 * until a body is in hand, so it includes every retry and also covers the override path.
 */
package io.cloudx.sdk.internal.bid

import android.content.Context
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.telemetry.TelemetryMetricsCollector
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.httpPost
import io.cloudx.sdk.internal.util.toSuccess
import io.cloudx.sdk.toCloudXError
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.io.IOException

/** A local answer used in place of the auction's, for trying out creatives. */
internal fun interface BidResponseOverrideLoader {
    fun load(): String?
}

internal object BidResponseOverrideLoaderFactory {
    /**
     * The file is looked up by this name inside context.filesDir.
     */
    const val OVERRIDE_FILE = "cloudx_bid_response_override.json"

    /** Reads the override file from the app's files folder each time; none there, no override. */
    fun create(context: Context) = BidResponseOverrideLoader {
        // The file is read again on every request, so adding, editing or deleting it takes effect
        // on the next auction without a restart.
        File(context.filesDir, OVERRIDE_FILE).takeIf { it.exists() }?.readText()
    }
}

/**
 * Posts a bid request to the auction. Network failures are retried up to bidRequestMaxRetries
 * times; 204 or no bids is NO_FILL.
 */
internal class BidApi(
    private val context: Context,
    private val endpointUrl: String,
    private val bidResponseTimeout: Long,
    private val bidRequestMaxRetries: Int,
    private val eventTelemetryTracker: EventTelemetryTracker,
    private val bidResponseOverrideLoader: BidResponseOverrideLoader,
) {
    /**
     * Everything runs on Dispatchers.IO, because httpPost and the override file read both block.
     */
    suspend fun invoke(appKey: String, request: JSONObject): CXResult<AuctionResponse> = withContext(Dispatchers.IO) {
        val started = System.currentTimeMillis()
        // With an override, the loop below is skipped and no network call is made.
        var body = bidResponseOverrideLoader.load()
        var attempt = 0
        while (body == null) {
            try {
                val response = httpPost(endpointUrl, request.toString(), appKey, bidResponseTimeout.toInt())
                body = when (response.code) {
                    // This is the only branch that sets a body and so ends the loop. Every other
                    // status code returns a failure straight away and is never retried.
                    200 -> response.body
                    204 -> return@withContext CXResult.Failure(CloudXErrorCode.NO_FILL.toCloudXError("No bid"))
                    else -> return@withContext CXResult.Failure(CloudXErrorCode.SERVER_ERROR.toCloudXError("Auction: HTTP ${response.code}"))
                }
            } catch (e: IOException) {
                // Only IOExceptions are retried. The check is made before incrementing, so
                // maxRetries 1 allows two posts: attempt 0 fails the check and retries, then
                // attempt 1 fails again. With 0 or a negative value there is a single post.
                if (attempt++ >= bidRequestMaxRetries) {
                    eventTelemetryTracker.trackError("bid_request", e.toCloudXError())
                    return@withContext CXResult.Failure(e.toCloudXError())
                }
            }
        }
        // The latency is recorded only once a body has been obtained; failures return before this
        // line.
        TelemetryMetricsCollector.instance.record("bid_request_latency", System.currentTimeMillis() - started)
        try {
            val auction = jsonToBidResponse(JSONObject(body))
            // Once CloudX bids without a known type are dropped, an answer left with no bids
            // counts as NO_FILL, the same as a 204.
            if (auction.bids.isEmpty()) CXResult.Failure(CloudXErrorCode.NO_FILL.toCloudXError("No bid")) else auction.toSuccess()
        } catch (e: JSONException) {
            CXResult.Failure(CloudXErrorCode.INVALID_RESPONSE.toCloudXError("Bad auction answer: ${e.message}", e))
        }
    }
}
