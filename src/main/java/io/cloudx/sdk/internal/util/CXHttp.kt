/*
 * Sends JSON POSTs over HttpURLConnection and turns the reply into a CXResult. httpPost returns
 * the raw status, body and Date header. postForResult maps status codes and I/O failures to
 * CloudXError codes for its callers.
 */
package io.cloudx.sdk.internal.util

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.toCloudXError
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * date is the reply's Date header in epoch milliseconds, or 0 when the header is missing.
 */
internal class HttpResponse(val code: Int, val body: String, val date: Long)

/**
 * One blocking JSON POST; the app key goes in the Authorization header. Throws IOException when the
 * server cannot be reached.
 */
internal fun httpPost(url: String, body: String, appKey: String?, timeoutMs: Int = 10_000): HttpResponse {
    val connection = URL(url).openConnection() as HttpURLConnection
    try {
        connection.requestMethod = "POST"
        connection.connectTimeout = timeoutMs
        connection.readTimeout = timeoutMs
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
        appKey?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
        connection.outputStream.use { it.write(body.toByteArray()) }
        val code = connection.responseCode
        // Error replies are read from errorStream, which may be null; the body is then the empty
        // string.
        val stream = if (code < 400) connection.inputStream else connection.errorStream
        return HttpResponse(code, stream?.bufferedReader()?.use { it.readText() } ?: "", connection.date)
    } finally {
        // Runs even when writing or reading throws, so the connection is always released.
        connection.disconnect()
    }
}

/** Posts and maps the outcome: 2xx is the body, anything else a CloudXError. */
internal fun postForResult(url: String, body: String, appKey: String?, timeoutMs: Int = 10_000): CXResult<String> =
    try {
        val response = httpPost(url, body, appKey, timeoutMs)
        // Example: 403 gives INVALID_APP_KEY with "HTTP 403", while 500 with body "oops" gives
        // SERVER_ERROR with "HTTP 500: oops".
        when (response.code) {
            in 200..299 -> response.body.toSuccess()
            401, 403 -> CXResult.Failure(CloudXErrorCode.INVALID_APP_KEY.toCloudXError("HTTP ${response.code}"))
            else -> CXResult.Failure(CloudXErrorCode.SERVER_ERROR.toCloudXError("HTTP ${response.code}: ${response.body}"))
        }
    } catch (e: IOException) {
        // Timeouts and refused connections arrive here as IOException; any other exception still
        // propagates to the caller.
        CXResult.Failure(e.toCloudXError())
    }
