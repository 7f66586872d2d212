package io.cloudx.sdk

import android.app.Activity

interface CloudXFullscreenAd<L : CloudXAdListener> {
    var listener: L?
    var revenueListener: CloudXAdRevenueListener?
    fun load()
    fun isAdReady(): Boolean
    fun show(activity: Activity, placement: String?, customData: String?)

    /**
     * A null value removes the key; the parameters go with every later bid request.
     */
    fun setExtraParameter(key: String, value: Any?)
    fun destroy()
}

interface CloudXInterstitialAd : CloudXFullscreenAd<CloudXInterstitialListener>

interface CloudXRewardedAd : CloudXFullscreenAd<CloudXRewardedListener>

interface CloudXAppOpenAd : CloudXFullscreenAd<CloudXAppOpenListener>
