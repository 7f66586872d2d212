package io.cloudx.sdk.internal.ilrd.model

import io.cloudx.sdk.internal.AdType

/** One impression's revenue from any ILRD provider; blank values arrive as null. */
internal data class IlrdProviderEvent(
    val timestamp: Long,
    val platform: String,
    val revenue: Double?,
    val currencyCode: String?,
    val precision: String?,
    val countryCode: String?,
    val networkName: String?,
    val adUnitId: String?,
    val networkAdUnitId: String?,
    val adFormat: String?,
    val adType: AdType?,
    val creativeId: String?,
    val networkInstanceId: String?,
    val userSegment: String?,
    val auctionId: String?,
)
