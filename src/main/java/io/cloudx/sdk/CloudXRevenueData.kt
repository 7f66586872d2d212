/*
 * Carries one impression's revenue from the publisher's own mediation into
 * CloudX.reportRevenueData. That call returns false when ILRD tracking is off or the SDK is not
 * initialized. Only platform and revenue are required.
 */
package io.cloudx.sdk

/**
 * One impression's revenue as the publisher's own mediation reports it (see CloudX.reportRevenueData).
 * thirdPartyAdPlacementId is the network's ad unit id; networkPlacement the network's instance.
 */
class CloudXRevenueData(
    val platform: Platform,
    val revenue: Double,
    val currencyCode: String? = null,
    val precision: Precision? = null,
    val countryCode: String? = null,
    val networkName: String? = null,
    val adUnitId: String? = null,
    val thirdPartyAdPlacementId: String? = null,
    val adFormat: String? = null,
    val creativeId: String? = null,
    val networkPlacement: String? = null,
    val userSegment: String? = null,
) {
    /** The mediation platform that served the impression. */
    enum class Platform { APPLOVIN, LEVELPLAY, ADMOB, OTHER }

    enum class Precision { EXACT, ESTIMATED, PUBLISHER_DEFINED, UNDEFINED }
}
