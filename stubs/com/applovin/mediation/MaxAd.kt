// Stand-in for the AppLovin SDK: only what ApplovinIlrd calls, plus a call that delivers an impression.
package com.applovin.mediation

// Stand-in for the AppLovin MAX ad: only the fields ApplovinIlrd reads.
class MaxAd(
    val adUnitId: String? = null,
    val format: String? = null,
    val networkName: String? = null,
    val networkPlacement: String? = null,
    val revenue: Double? = null,
    val revenuePrecision: String? = null,
    val creativeId: String? = null,
)
