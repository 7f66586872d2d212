/*
 * Remembers the last realized price per ad unit across sessions. RealizedPriceFeed writes each
 * impression's price into a RealizedPriceStore, and toJson turns the whole stored map into a JSON
 * object keyed by ad unit id.
 */
package io.cloudx.sdk.internal.realizedprice

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject

/** The price each ad unit's last shown ad realized, by ad unit id. */
internal interface RealizedPriceStore {
    fun put(adUnitId: String, price: Double)
    fun all(): Map<String, Double>
}

internal fun RealizedPriceStore.toJson() = JSONObject(all())

internal class SharedPrefsRealizedPriceStore(private val prefs: SharedPreferences) : RealizedPriceStore {
    override fun put(adUnitId: String, price: Double) {
        // Stored as a Float, so precision is lost: 1.23 reads back as 1.2300000190734863. A later
        // put for the same unit replaces the earlier price.
        prefs.edit().putFloat(adUnitId, price.toFloat()).apply()
    }

    // Entries whose value is not a Float are skipped.
    override fun all(): Map<String, Double> = prefs.all.mapNotNull { (key, value) -> (value as? Float)?.let { key to it.toDouble() } }.toMap()

    companion object {
        fun from(context: Context) = SharedPrefsRealizedPriceStore(context.getSharedPreferences("cloudx_realized_prices", Context.MODE_PRIVATE))
    }
}

/** Feeds the price of every impression into the store. */
internal class RealizedPriceFeed(private val store: RealizedPriceStore) {
    fun onImpression(adUnitId: String, price: Double) = store.put(adUnitId, price)
}
