/*
 * Turns a JSON array from the bridge into typed arbiter bids. parse walks the array, and toBid
 * picks the bid class from the platform field. AdMob entries become AdMobBid, with unit id,
 * network name and optional manual revenue.
 */
package io.cloudx.sdk.jni_bridge.internal

import io.cloudx.sdk.internal.util.toStringMap
import io.cloudx.sdk.AdMobBid
import io.cloudx.sdk.CloudXArbiterBid
import io.cloudx.sdk.CloudXArbiterPlatform
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** Malformed input gives an empty list; entries with an unknown or NONE platform, or AdMob without adUnitId, are skipped. */
internal object ArbiterBidJsonParser {
    fun parse(json: String): List<CloudXArbiterBid> = try {
        // Input that is not an array throws JSONException; elements that are not objects are
        // skipped through optJSONObject.
        val array = JSONArray(json)
        (0 until array.length()).mapNotNull { array.optJSONObject(it)?.toBid() }
    } catch (e: JSONException) {
        emptyList()
    }

    private fun JSONObject.toBid(): CloudXArbiterBid? {
        // Matching ignores case, so "admob" finds ADMOB; a missing platform matches no constant.
        val platform = CloudXArbiterPlatform.entries.find { it.name == optString("platform").uppercase() }
        val extras = optJSONObject("extras").toStringMap()
        return when (platform) {
            null, CloudXArbiterPlatform.NONE -> null
            CloudXArbiterPlatform.ADMOB -> optString("adUnitId").takeIf { it.isNotBlank() }?.let { adUnitId ->
                val revenue = optDouble("manualRevenuePerImpressionUSD").takeIf { it.isFinite() }
                AdMobBid(adUnitId, optString("networkName"), revenue, extras)
            }
            else -> CloudXArbiterBid(platform, extras)
        }
    }
}
