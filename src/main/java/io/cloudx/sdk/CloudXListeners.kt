/*
 * Callback interfaces the SDK calls back through. Full-screen ads and ad views share
 * CloudXAdListener, rewarded adds onUserRewarded, and revenue and arbiter results each get a
 * one-method listener. CloudX.initialize and CloudXAdView call theirs on the main thread.
 */
package io.cloudx.sdk

interface CloudXInitializationListener {
    fun onInitialized()
    fun onInitializationFailed(error: CloudXError)
}

interface CloudXAdListener {
    fun onAdLoaded(ad: CloudXAd)
    /**
     * Gets the ad unit id rather than a CloudXAd, because a failed load has no ad.
     */
    fun onAdLoadFailed(adUnitId: String, error: CloudXError)
    fun onAdDisplayed(ad: CloudXAd)
    fun onAdDisplayFailed(ad: CloudXAd, error: CloudXError)
    fun onAdHidden(ad: CloudXAd)
    fun onAdClicked(ad: CloudXAd)
}

interface CloudXInterstitialListener : CloudXAdListener

interface CloudXAppOpenListener : CloudXAdListener

interface CloudXRewardedListener : CloudXAdListener {
    fun onUserRewarded(ad: CloudXAd)
}

interface CloudXAdViewListener : CloudXAdListener

interface CloudXAdRevenueListener {
    fun onAdRevenuePaid(ad: CloudXAd)
}

interface CloudXArbiterListener {
    fun onCompleted(result: CloudXArbiterResult)
}
