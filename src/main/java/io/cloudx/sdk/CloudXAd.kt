package io.cloudx.sdk

/**
 * What the listeners are told about an ad: the unit it belongs to and, once loaded, the winning
 * network and its price.
 */
data class CloudXAd(
    val adUnitId: String,
    val adFormat: CloudXAdFormat,
    val networkName: String? = null,
    val networkPlacement: String? = null,
    val revenue: Double = 0.0,
    val placement: String? = null,
    val customData: String? = null,
)
