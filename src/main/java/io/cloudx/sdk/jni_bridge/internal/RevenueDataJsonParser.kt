/*
 * Builds CloudXRevenueData from JSON sent by the bridge. Any exception along the way is logged and
 * becomes null, so callers need only a null check.
 */
package io.cloudx.sdk.jni_bridge.internal

import io.cloudx.sdk.CloudXRevenueData
import io.cloudx.sdk.internal.CXLogger
import org.json.JSONObject

/** platform and revenue are required; an unknown platform or precision (any case) fails the whole parse. */
internal object RevenueDataJsonParser {
    private val logger = CXLogger.forComponent("RevenueDataJsonParser")

    fun parse(json: String): CloudXRevenueData? = try {
        val o = JSONObject(json)
        CloudXRevenueData(
            platform = CloudXRevenueData.Platform.valueOf(o.getString("platform").uppercase()),
            revenue = o.getDouble("revenue"),
            currencyCode = o.str("currencyCode"),
            precision = o.str("precision")?.let { CloudXRevenueData.Precision.valueOf(it.uppercase()) },
            countryCode = o.str("countryCode"),
            networkName = o.str("networkName"),
            adUnitId = o.str("adUnitId"),
            thirdPartyAdPlacementId = o.str("thirdPartyAdPlacementId"),
            adFormat = o.str("adFormat"),
            creativeId = o.str("creativeId"),
            networkPlacement = o.str("networkPlacement"),
            userSegment = o.str("userSegment"),
        )
    } catch (e: Exception) {
        logger.e("Cannot parse revenue data: ${e.message}")
        null
    }

    // optString would turn a JSON null into "null".
    private fun JSONObject.str(key: String): String? = if (isNull(key)) null else getString(key)
}
