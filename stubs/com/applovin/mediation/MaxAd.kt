// Stand-in for the AppLovin MAX ad: only the fields CloudX's ApplovinIlrd reads.
package com.applovin.mediation

class MaxAd(
    val adUnitId: String? = null,
    val format: String? = null,
    val networkName: String? = null,
    val networkPlacement: String? = null,
    val revenue: Double? = null,
    val revenuePrecision: String? = null,
    val creativeId: String? = null,
)
