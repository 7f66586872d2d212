// Stand-in for the LevelPlay SDK: only what LevelPlayIlrd calls, plus a call that delivers an impression.
package com.unity3d.mediation.impression

// Stand-in for the LevelPlay impression data: only the fields LevelPlayIlrd reads.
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
