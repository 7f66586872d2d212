/*
 * Saves a crash report and delivers it a session later. saveCrash builds the report from the
 * throwable, the thread and the trusted time and writes it synchronously. sendPendingCrash, called
 * on a later start, reads the file and posts it in the background, so the report lasts until a
 * post succeeds.
 */
package io.cloudx.sdk.internal.telemetry

import android.content.Context
import io.cloudx.sdk.internal.time.TrustedClock
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.io.File

/**
 * Keeps the report of an SDK crash in a file while the process dies, and sends it on the next
 * start; the file goes once the endpoint has it.
 */
internal class CrashTelemetryTracker(
    private val file: File,
    private val payload: JSONObject,
    private val configPayload: String?,
    private val sdkCrashEndpoint: String?,
    private val api: CrashTelemetryApi,
    private val trustedClock: TrustedClock,
) {
    private val scope = ThreadUtils.createIOScope("CrashTelemetryTracker")

    fun saveCrash(thread: Thread, throwable: Throwable) {
        // writeText replaces the file, so only the latest crash is kept; it runs on the calling
        // thread, so the file is written before this returns.
        file.writeText(
            JSONObject()
                .put("timestamp", trustedClock.now())
                .put("sdk", payload)
                .put("configPayload", configPayload)
                .put("thread", thread.name)
                .put("exception", throwable.toString())
                .put("stackTrace", throwable.stackTraceToString())
                .toString()
        )
    }

    fun sendPendingCrash() {
        val url = sdkCrashEndpoint ?: return
        // Nothing is read or sent when no crash was saved.
        if (!file.exists()) return
        val body = file.readText()
        // A failed post leaves the file for the next start; CrashTelemetryApi makes a single
        // attempt.
        scope.launch { if (api.send(url, body) is CXResult.Success) file.delete() }
    }

    companion object {
        fun create(
            appContext: Context,
            payload: JSONObject,
            configPayload: String?,
            sdkCrashEndpoint: String?,
            api: CrashTelemetryApi,
            trustedClock: TrustedClock,
        ) = CrashTelemetryTracker(File(appContext.filesDir, "cloudx_crash.json"), payload, configPayload, sdkCrashEndpoint, api, trustedClock)
    }
}
