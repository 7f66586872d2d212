/*
 * Contract between the SDK and network adapters. A network's initializer readies it, its extras
 * provider adds bidding signals, and per-format factories build adapters from CloudXAdapterParams.
 * Those params carry the bid's asset, the extras and the listener the adapter reports to. The SDK
 * then loads, shows (for full-screen formats) and destroys the adapter. Privacy choices are not
 * passed in; adapters read them from the shared CloudXAdapterPrivacy object.
 */
package io.cloudx.sdk.adapter

import android.app.Activity
import android.content.Context
import android.view.View
import io.cloudx.sdk.CloudXError

/**
 * The API a network adapter implements. The SDK finds a network's adapter classes by name:
 * package io.cloudx.adapter.<network in lower case>, classes <Network>Initializer,
 * <Network>InterstitialFactory, <Network>AppOpenFactory, <Network>RewardedFactory,
 * <Network>BannerFactory and <Network>BidRequestExtrasProvider, each an object or a class with a
 * no-argument constructor; a network ships those it supports.
 */
interface CloudXAdapterInitializer {
    /** Returns null when the network is ready, else why it is not. */
    suspend fun initialize(context: Context, initData: Map<String, String>, testMode: Boolean): CloudXError?
}

/** Extra signals a network adds to each bid request, such as its bidding token. */
interface CloudXAdapterBidRequestExtrasProvider {
    suspend fun extras(context: Context, initData: Map<String, String>): Map<String, String>?
}

/** The user's privacy choices as the SDK last pushed them; adapters read them when they need them. */
object CloudXAdapterPrivacy {
    /**
     * Volatile because the SDK writes these and adapters may read them from any thread; null means
     * the choice was never set.
     */
    @Volatile
    var doNotSell: Boolean? = null

    @Volatile
    var hasUserConsent: Boolean? = null
}

/**
 * The type parameter ties each format's params to that format's listener, so a factory gets
 * exactly the listener type it reports through.
 */
class CloudXAdapterParams<L>(
    val appContext: Context,
    val placementName: String,
    val asset: String,
    val adapterExtras: Map<String, String>,
    val extraParams: Map<String, Any?>,
    val listener: L,
    val adNetworkFullName: String,
)

/**
 * Shared by all formats. Load is answered through onLoad or onLoadError, and the other callbacks
 * report the ad's life after that.
 */
interface CloudXFullscreenAdapterListener {
    fun onLoad()
    fun onLoadError(error: CloudXError)
    fun onShow()
    fun onImpression()
    fun onClick()
    fun onHide()
    fun onError(error: CloudXError)
}

interface CloudXInterstitialAdapterListener : CloudXFullscreenAdapterListener

interface CloudXAppOpenAdapterListener : CloudXFullscreenAdapterListener

/**
 * The only addition for rewarded ads.
 */
interface CloudXRewardedAdapterListener : CloudXFullscreenAdapterListener {
    fun onEligibleForReward()
}

/** Banner and MREC adapters report load, impression, click and errors; show and hide go unused. */
interface CloudXAdViewAdapterListener : CloudXFullscreenAdapterListener

/**
 * show needs an Activity because full-screen ads present over it.
 */
interface CloudXFullscreenAdapter {
    fun load()
    fun show(activity: Activity)
    fun destroy()
}

interface CloudXInterstitialAdapter : CloudXFullscreenAdapter

interface CloudXAppOpenAdapter : CloudXFullscreenAdapter

interface CloudXRewardedAdapter : CloudXFullscreenAdapter

interface CloudXAdViewAdapter {
    /** The ad's view, placed in the ad view once loaded. */
    val view: View
    fun load()
    fun destroy()
}

interface CloudXInterstitialAdapterFactory {
    fun create(params: CloudXAdapterParams<CloudXInterstitialAdapterListener>): CloudXInterstitialAdapter
}

interface CloudXAppOpenAdapterFactory {
    fun create(params: CloudXAdapterParams<CloudXAppOpenAdapterListener>): CloudXAppOpenAdapter
}

interface CloudXRewardedAdapterFactory {
    fun create(params: CloudXAdapterParams<CloudXRewardedAdapterListener>): CloudXRewardedAdapter
}

interface CloudXAdViewAdapterFactory {
    /**
     * One factory serves both view formats, and isMrec tells it which size to build.
     */
    fun create(params: CloudXAdapterParams<CloudXAdViewAdapterListener>, isMrec: Boolean): CloudXAdViewAdapter
}
