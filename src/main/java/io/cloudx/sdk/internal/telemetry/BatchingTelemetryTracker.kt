/*
 * Gives metrics and remote logs a shared batching base. record and log build a JSON item, and add
 * stamps it with the trusted clock and queues it under a lock. The call that fills the batch takes
 * the whole list, wraps it with the SDK block and config payload, and posts it on the tracker's IO
 * scope.
 */
package io.cloudx.sdk.internal.telemetry

import io.cloudx.sdk.CloudXLogLevel
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.time.TrustedClock
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.wire.v2.SDKBlockProvider
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Collects items and posts them as one batch, under [key], once batchSize are waiting. With no
 * endpoint, items are dropped.
 */
internal abstract class BatchingTelemetryTracker(
    private val sdkBlockProvider: SDKBlockProvider,
    private val configPayload: String?,
    private val endpoint: String?,
    private val api: TelemetryApi,
    private val batchSize: Int,
    private val trustedClock: TrustedClock,
    private val key: String,
) {
    private val scope = ThreadUtils.createIOScope(key)
    private val waiting = mutableListOf<JSONObject>()

    protected fun add(item: JSONObject) {
        // With no endpoint, the item is neither stamped nor queued.
        val url = endpoint ?: return
        val batch = synchronized(waiting) {
            waiting.add(item.put("timestamp", trustedClock.now()))
            // This return leaves add itself, because synchronized is inline; with batchSize 20,
            // calls 1 to 19 only queue and call 20 sends all 20 items.
            if (waiting.size < batchSize) return
            // Copying before clearing lets the post run outside the lock while new items start a
            // fresh batch.
            waiting.toList().also { waiting.clear() }
        }
        // A null configPayload is left out, since org.json drops keys put with null.
        val body = JSONObject().put("sdk", sdkBlockProvider.create()).put("configPayload", configPayload).put(key, JSONArray(batch))
        scope.launch { api.send(url, body.toString()) }
    }
}

internal class MetricsTelemetryTracker(
    sdkBlockProvider: SDKBlockProvider,
    configPayload: String?,
    sdkMetricsEndpoint: String?,
    api: MetricsTelemetryApi,
    config: Config.TelemetryMetricsConfig,
    trustedClock: TrustedClock,
) : BatchingTelemetryTracker(sdkBlockProvider, configPayload, sdkMetricsEndpoint, api, config.batchSize, trustedClock, "metrics") {
    fun record(name: String, value: Long, tags: Map<String, String> = emptyMap()) =
        add(JSONObject().put("name", name).put("value", value).put("tags", JSONObject(tags)))
}

internal class RemoteLogTelemetryTracker(
    sdkBlockProvider: SDKBlockProvider,
    configPayload: String?,
    sdkLogEndpoint: String,
    api: RemoteLogTelemetryApi,
    config: Config.TelemetryLogsConfig,
    trustedClock: TrustedClock,
) : BatchingTelemetryTracker(sdkBlockProvider, configPayload, sdkLogEndpoint, api, config.batchSize, trustedClock, "logs") {
    fun log(level: CloudXLogLevel, tag: String, message: String) =
        add(JSONObject().put("level", level.name).put("tag", tag).put("message", message))
}

/** The shared sink for metrics recorded where no tracker is at hand; dropped until one is attached. */
internal class TelemetryMetricsCollector {
    /**
     * Volatile, so a tracker attached on one thread is seen by record on the others.
     */
    @Volatile
    private var tracker: MetricsTelemetryTracker? = null

    fun attachTracker(tracker: MetricsTelemetryTracker) {
        this.tracker = tracker
    }

    fun record(name: String, value: Long, tags: Map<String, String> = emptyMap()) {
        tracker?.record(name, value, tags)
    }

    companion object {
        val instance = TelemetryMetricsCollector()
    }
}
