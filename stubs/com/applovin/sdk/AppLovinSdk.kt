// Stand-in for the AppLovin SDK: one shared instance holding ad revenue listeners, plus
// deliverImpression, which plays the SDK's part when an ad's revenue is paid.
package com.applovin.sdk

import android.content.Context
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdRevenueListener
import java.util.concurrent.CopyOnWriteArrayList

class AppLovinSdk private constructor() {
    private val revenueListeners = CopyOnWriteArrayList<MaxAdRevenueListener>()

    fun addRevenueListener(listener: MaxAdRevenueListener) {
        revenueListeners.addIfAbsent(listener)
    }

    fun removeRevenueListener(listener: MaxAdRevenueListener) {
        revenueListeners.remove(listener)
    }

    /** Hands one paid impression to every registered listener. */
    fun deliverImpression(ad: MaxAd) {
        revenueListeners.forEach { it.onAdRevenuePaid(ad) }
    }

    companion object {
        private val instance = AppLovinSdk()

        @Suppress("UNUSED_PARAMETER")
        @JvmStatic
        fun getInstance(context: Context): AppLovinSdk = instance
    }
}
