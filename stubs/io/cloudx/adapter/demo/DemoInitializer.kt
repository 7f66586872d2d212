// Stand-in for the "Demo" network adapter: its initializer and bid request token.
package io.cloudx.adapter.demo

import android.content.Context
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.adapter.CloudXAdapterBidRequestExtrasProvider
import io.cloudx.sdk.adapter.CloudXAdapterInitializer
import io.cloudx.sdk.adapter.CloudXAdapterPrivacy
import io.cloudx.sdk.toCloudXError

object DemoInitializer : CloudXAdapterInitializer {
    override suspend fun initialize(context: Context, initData: Map<String, String>, testMode: Boolean): CloudXError? =
        if (initData["appId"].isNullOrBlank()) CloudXErrorCode.ADAPTER_ERROR.toCloudXError("Demo: initData has no appId") else null
}

/** The token carries the privacy choices last pushed to adapters. */
object DemoBidRequestExtrasProvider : CloudXAdapterBidRequestExtrasProvider {
    override suspend fun extras(context: Context, initData: Map<String, String>): Map<String, String> = mapOf(
        "token" to "demo:${initData["appId"]}:${context.packageName}",
        "doNotSell" to CloudXAdapterPrivacy.doNotSell.toString(),
        "hasUserConsent" to CloudXAdapterPrivacy.hasUserConsent.toString(),
    )
}
