// Stand-in for the AppLovin SDK: only what ApplovinIlrd calls, plus a call that delivers an impression.
package com.applovin.mediation

interface MaxAdRevenueListener {
    fun onAdRevenuePaid(ad: MaxAd)
}
