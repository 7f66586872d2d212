// Stand-in for the LevelPlay SDK's impression data: only the fields CloudX's LevelPlayIlrd reads.
package com.unity3d.mediation.impression

class LevelPlayImpressionData(
    val revenue: Double? = null,
    val precision: String? = null,
    val country: String? = null,
    val adNetwork: String? = null,
    val mediationAdUnitId: String? = null,
    val instanceId: String? = null,
    val instanceName: String? = null,
    val adFormat: String? = null,
    val creativeId: String? = null,
    val segmentName: String? = null,
    val auctionId: String? = null,
)
