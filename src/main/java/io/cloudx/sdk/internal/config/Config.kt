/*
 * Config is an immutable snapshot of the server config, and fromJson is the only way to build it.
 * The nested classes group the telemetry, bidder and ad-unit settings, each with a default for an
 * absent key. Only auctionEndpointUrl, and each unit's id and type, are required; a missing one
 * throws JSONException. The two extension functions decide, per unit, whether the arbiter and
 * post-bid steps run.
 */
package io.cloudx.sdk.internal.config

import io.cloudx.sdk.internal.util.toStringMap
import io.cloudx.sdk.internal.util.str
import io.cloudx.sdk.CloudXLogLevel
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.ads.fullscreen.FullscreenAdManager
import org.json.JSONObject

/**
 * The SDK config as the server sends it. configPayload is opaque: it is echoed back in every
 * telemetry and bid request.
 */
internal class Config(
    val configPayload: String?,
    val deviceConfig: DeviceConfig,
    val accountName: String?,
    val country: String?,
    val auctionEndpointUrl: String,
    val eventTrackingEndpointUrl: String?,
    val sdkCrashEndpointUrl: String?,
    val sdkMetricsEndpointUrl: String?,
    val sdkLogEndpointUrl: String?,
    val sdkAdRevenueEndpointUrl: String?,
    val arbiterEndpointUrl: String?,
    val arbiterTimeoutMs: Long,
    val neftaInitUrl: String?,
    val telemetryEventsConfig: TelemetryEventsConfig,
    val telemetryMetricsConfig: TelemetryMetricsConfig,
    val telemetryLogsConfig: TelemetryLogsConfig,
    val remoteLogConfig: RemoteLogConfig?,
    val bidders: Map<AdNetwork, Bidder>,
    val adUnits: Map<String, AdUnit>,
) {
    class DeviceConfig(val debug: Boolean, val test: Int)

    /**
     * With no telemetryEvents object, the defaults are 3 retries, a 1.0 s base delay and a pending
     * store of 256 × 1024 = 262144 bytes. A missing oncePerAuctionEvents list gives an empty set.
     */
    class TelemetryEventsConfig(
        val maxRetries: Int,
        val retryBaseDelaySeconds: Double,
        val maxPendingStoreSizeBytes: Long,
        val oncePerAuctionEvents: Set<String>,
    )

    /** Metrics are sent once batchSize of them are waiting. */
    class TelemetryMetricsConfig(val batchSize: Int)

    /** Log lines are sent once batchSize of them are waiting. */
    class TelemetryLogsConfig(val batchSize: Int)

    class RemoteLogConfig(val minLevel: CloudXLogLevel)

    /**
     * bidRequestExtrasTimeoutMs is null only when the key is absent, which keeps "no limit given"
     * apart from 0.
     */
    class Bidder(val initData: Map<String, String>, val bidRequestExtrasTimeoutMs: Long?)

    /**
     * The base constructor reads every common field, so the subclasses only mark the unit type.
     * Defaults are a 5 s bid timeout, 1 retry, a 10 s adapter load, a 30 s refresh, and arbiter
     * and post-bid both off.
     */
    sealed class AdUnit(json: JSONObject) {
        val id: String = json.getString("id")
        /**
         * A unit without a name is shown by its id.
         */
        val name: String = json.optString("name", id)
        val bidResponseTimeoutMillis: Long = json.optLong("bidResponseTimeoutMillis", 5_000)
        val bidRequestMaxRetries: Int = json.optInt("bidRequestMaxRetries", 1)
        val adapterLoadTimeoutMillis: Long = json.optLong("adapterLoadTimeoutMillis", 10_000)
        val showConfirmationTimeoutMillis: Long = json.optLong("showConfirmationTimeoutMillis", FullscreenAdManager.SHOW_CONFIRMATION_TIMEOUT_MS)
        val refreshRateMillis: Long = json.optLong("refreshRateMillis", 30_000)
        val arbiterEnabled: Boolean = json.optBoolean("arbiterEnabled", false)
        val postBidEnabled: Boolean = json.optBoolean("postBidEnabled", false)

        class Interstitial(json: JSONObject) : AdUnit(json)
        class Rewarded(json: JSONObject) : AdUnit(json)
        class AppOpen(json: JSONObject) : AdUnit(json)
        class Banner(json: JSONObject) : AdUnit(json)
        class MREC(json: JSONObject) : AdUnit(json)
        class Native(json: JSONObject) : AdUnit(json)
    }

    companion object {
        /** Ad units of an unknown type are skipped. Throws JSONException on a malformed config. */
        fun fromJson(json: JSONObject): Config {
            // Missing sections are replaced by empty objects, so the opt reads below fall back to
            // their defaults instead of failing.
            val events = json.optJSONObject("telemetryEvents") ?: JSONObject()
            val once = events.optJSONArray("oncePerAuctionEvents")
            val bidders = json.optJSONObject("bidders") ?: JSONObject()
            val units = json.optJSONArray("adUnits")
            val device = json.optJSONObject("deviceConfig") ?: JSONObject()
            // For batch sizes, the 20 applies only when the telemetryMetrics or telemetryLogs
            // object is absent. An object present without batchSize gives optInt's 0.
            return Config(
                configPayload = json.str("configPayload"),
                deviceConfig = DeviceConfig(device.optBoolean("debug"), device.optInt("test")),
                accountName = json.str("accountName"),
                country = json.str("country"),
                auctionEndpointUrl = json.getString("auctionEndpointUrl"),
                eventTrackingEndpointUrl = json.str("eventTrackingEndpointUrl"),
                sdkCrashEndpointUrl = json.str("sdkCrashEndpointUrl"),
                sdkMetricsEndpointUrl = json.str("sdkMetricsEndpointUrl"),
                sdkLogEndpointUrl = json.str("sdkLogEndpointUrl"),
                sdkAdRevenueEndpointUrl = json.str("sdkAdRevenueEndpointUrl"),
                arbiterEndpointUrl = json.str("arbiterEndpointUrl"),
                arbiterTimeoutMs = json.optLong("arbiterTimeoutMs", 1_000),
                neftaInitUrl = json.str("neftaInitUrl"),
                telemetryEventsConfig = TelemetryEventsConfig(
                    maxRetries = events.optInt("maxRetries", 3),
                    retryBaseDelaySeconds = events.optDouble("retryBaseDelaySeconds", 1.0),
                    maxPendingStoreSizeBytes = events.optLong("maxPendingStoreSizeBytes", 256 * 1024),
                    oncePerAuctionEvents = (0 until (once?.length() ?: 0)).map { once!!.getString(it) }.toSet(),
                ),
                telemetryMetricsConfig = TelemetryMetricsConfig(json.optJSONObject("telemetryMetrics")?.optInt("batchSize") ?: 20),
                telemetryLogsConfig = TelemetryLogsConfig(json.optJSONObject("telemetryLogs")?.optInt("batchSize") ?: 20),
                remoteLogConfig = json.optJSONObject("remoteLog")?.let {
                    // The level is upper-cased, so "debug" becomes DEBUG, and a missing minLevel
                    // means WARN. A name that is not a level throws IllegalArgumentException out
                    // of fromJson. With no remoteLog object, remoteLogConfig is null.
                    RemoteLogConfig(CloudXLogLevel.valueOf(it.optString("minLevel", "WARN").uppercase()))
                },
                bidders = bidders.keys().asSequence().associate { name ->
                    val bidder = bidders.getJSONObject(name)
                    // Each bidder entry must be a JSON object, or getJSONObject throws. The key
                    // becomes the AdNetwork.
                    AdNetwork(name) to Bidder(
                        initData = bidder.optJSONObject("initData").toStringMap(),
                        bidRequestExtrasTimeoutMs = if (bidder.has("bidRequestExtrasTimeoutMs")) bidder.getLong("bidRequestExtrasTimeoutMs") else null,
                    )
                },
                adUnits = (0 until (units?.length() ?: 0)).mapNotNull { i ->
                    val unit = units!!.getJSONObject(i)
                    // The type is lower-cased, so "Banner" and "BANNER" both match. An unknown
                    // type such as "video" maps to null and mapNotNull drops it. associateBy keeps
                    // the last unit when ids repeat.
                    when (unit.getString("type").lowercase()) {
                        "interstitial" -> AdUnit.Interstitial(unit)
                        "rewarded" -> AdUnit.Rewarded(unit)
                        "app_open" -> AdUnit.AppOpen(unit)
                        "banner" -> AdUnit.Banner(unit)
                        "mrec" -> AdUnit.MREC(unit)
                        "native" -> AdUnit.Native(unit)
                        else -> null
                    }
                }.associateBy { it.id },
            )
        }
    }
}

/** The arbiter runs for a unit only when the unit asks for it and the config names an endpoint. */
internal fun Config.isArbiterEnabledFor(adUnit: Config.AdUnit): Boolean = arbiterEndpointUrl != null && adUnit.arbiterEnabled

/**
 * Unlike the arbiter check, no endpoint is consulted: the unit's flag alone decides.
 */
internal fun Config.isPostBidEnabledFor(adUnit: Config.AdUnit): Boolean = adUnit.postBidEnabled
