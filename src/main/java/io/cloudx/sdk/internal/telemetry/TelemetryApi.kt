/*
 * Wraps postForResult with the app key and a retry loop; each subclass sets the retry policy for
 * one kind of telemetry.
 */
package io.cloudx.sdk.internal.telemetry

import android.content.Context
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.postForResult
import io.cloudx.sdk.internal.util.toSuccess
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Posts one telemetry body. A failed attempt is retried up to maxRetries times, the wait doubling
 * from initialRetryDelayMs; a refused app key is not retried.
 */
internal open class TelemetryApi(
    context: Context,
    private val appKey: String,
    private val maxRetries: Int = 0,
    private val initialRetryDelayMs: Long = 0,
) {
    suspend fun send(url: String, body: String): CXResult<Unit> = withContext(Dispatchers.IO) {
        var attempt = 0
        var result = postForResult(url, body, appKey)
        // With maxRetries 3 and initialRetryDelayMs 500, a request that keeps failing is tried
        // four times, with waits of 500, 1000 and 2000 ms between tries.
        while (result is CXResult.Failure && attempt < maxRetries && result.error.code != CloudXErrorCode.INVALID_APP_KEY) {
            delay(initialRetryDelayMs shl attempt++)
            result = postForResult(url, body, appKey)
        }
        // The failure returned is that of the last attempt.
        if (result is CXResult.Failure) result else Unit.toSuccess()
    }
}

internal class EventTelemetryApi(context: Context, appKey: String, maxRetries: Int, initialRetryDelayMs: Long) :
    TelemetryApi(context, appKey, maxRetries, initialRetryDelayMs)

/**
 * Uses the defaults, so metrics, crash and remote log posts get one attempt and no wait.
 */
internal class MetricsTelemetryApi(context: Context, appKey: String) : TelemetryApi(context, appKey)

internal class CrashTelemetryApi(context: Context, appKey: String) : TelemetryApi(context, appKey)

internal class RemoteLogTelemetryApi(context: Context, appKey: String) : TelemetryApi(context, appKey)
