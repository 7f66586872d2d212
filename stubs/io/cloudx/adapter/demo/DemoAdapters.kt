// Stand-in for the "Demo" network adapter: interstitial and app-open ads shown in a plain dialog.
package io.cloudx.adapter.demo

import android.app.Activity
import android.app.Dialog
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.adapter.CloudXAdapterParams
import io.cloudx.sdk.adapter.CloudXAppOpenAdapter
import io.cloudx.sdk.adapter.CloudXAppOpenAdapterFactory
import io.cloudx.sdk.adapter.CloudXAppOpenAdapterListener
import io.cloudx.sdk.adapter.CloudXFullscreenAdapterListener
import io.cloudx.sdk.adapter.CloudXInterstitialAdapter
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterFactory
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterListener
import io.cloudx.sdk.toCloudXError

object DemoInterstitialFactory : CloudXInterstitialAdapterFactory {
    override fun create(params: CloudXAdapterParams<CloudXInterstitialAdapterListener>): CloudXInterstitialAdapter = DemoFullscreenAdapter(params)
}

object DemoAppOpenFactory : CloudXAppOpenAdapterFactory {
    override fun create(params: CloudXAdapterParams<CloudXAppOpenAdapterListener>): CloudXAppOpenAdapter = DemoFullscreenAdapter(params)
}

/** The asset is the ad's text; a tap on it is a click, Close hides the ad. */
internal class DemoFullscreenAdapter(private val params: CloudXAdapterParams<out CloudXFullscreenAdapterListener>) :
    CloudXInterstitialAdapter, CloudXAppOpenAdapter {
    private val listener = params.listener
    private var dialog: Dialog? = null

    override fun load() {
        if (params.asset.isBlank()) listener.onLoadError(CloudXErrorCode.NO_FILL.toCloudXError("Demo: empty ad")) else listener.onLoad()
    }

    override fun show(activity: Activity) {
        val shown = Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        shown.setCancelable(false)
        shown.setContentView(LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            addView(TextView(activity).apply {
                text = params.asset
                setOnClickListener { listener.onClick() }
            })
            addView(Button(activity).apply {
                text = "Close"
                setOnClickListener {
                    shown.dismiss()
                    listener.onHide()
                }
            })
        })
        shown.show()
        dialog = shown
        listener.onShow()
        listener.onImpression()
    }

    override fun destroy() {
        dialog?.dismiss()
        dialog = null
    }
}
