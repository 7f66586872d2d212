package com.applovin.mediation

interface MaxAdRevenueListener {
    fun onAdRevenuePaid(ad: MaxAd)
}
