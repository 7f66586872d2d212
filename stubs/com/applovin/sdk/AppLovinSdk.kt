// Stand-in for the AppLovin SDK: only what ApplovinIlrd calls, plus a call that delivers an impression.
package com.applovin.sdk

import android.content.Context
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdRevenueListener
import java.util.concurrent.CopyOnWriteArrayList

class AppLovinSdk private constructor() {
    private val revenueListeners = CopyOnWriteArrayList<MaxAdRevenueListener>()

    fun addRevenueListener(listener: MaxAdRevenueListener) { revenueListeners.addIfAbsent(listener) }

    fun removeRevenueListener(listener: MaxAdRevenueListener) { revenueListeners.remove(listener) }

    fun deliverImpression(ad: MaxAd) = revenueListeners.forEach { it.onAdRevenuePaid(ad) }

    companion object {
        private val instance = AppLovinSdk()

        /**
         * Ignores the context and returns one ready instance, whereas AppLovin's getInstance uses
         * the context to create its SDK instance.
         */
        @Suppress("UNUSED_PARAMETER")
        @JvmStatic
        fun getInstance(context: Context): AppLovinSdk = instance
    }
}
