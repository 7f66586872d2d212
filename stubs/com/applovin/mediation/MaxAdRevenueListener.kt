// Stand-in for the AppLovin MAX ad revenue listener interface.
package com.applovin.mediation

interface MaxAdRevenueListener {
    fun onAdRevenuePaid(ad: MaxAd)
}
