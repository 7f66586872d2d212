/*
 * Builds CloudXAdapterParams for interstitial and app-open adapters. The two methods differ only
 * in listener type, which fixes the params' type argument to what the matching factory's create
 * accepts.
 */
package io.cloudx.sdk.internal.adapter

import android.content.Context
import io.cloudx.sdk.adapter.CloudXAdapterParams
import io.cloudx.sdk.adapter.CloudXAppOpenAdapterListener
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterListener

internal object AdapterParamsFactory {
    /**
     * Every argument goes into the params unchanged.
     */
    fun createInterstitialParams(
        appContext: Context,
        placementName: String,
        asset: String,
        adapterExtras: Map<String, String>,
        extraParams: Map<String, Any?>,
        listener: CloudXInterstitialAdapterListener,
        adNetworkFullName: String,
    ) = CloudXAdapterParams(appContext, placementName, asset, adapterExtras, extraParams, listener, adNetworkFullName)

    fun createAppOpenParams(
        appContext: Context,
        placementName: String,
        asset: String,
        adapterExtras: Map<String, String>,
        extraParams: Map<String, Any?>,
        listener: CloudXAppOpenAdapterListener,
        adNetworkFullName: String,
    ) = CloudXAdapterParams(appContext, placementName, asset, adapterExtras, extraParams, listener, adNetworkFullName)
}
