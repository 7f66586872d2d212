// Stand-in for the creative renderer, which ships apart from the SDK: it shows an ad's markup as
// plain text instead of rendering it. Fullscreen ads open a full-screen dialog with a "Close"
// button; banners and MRECs are a text view.
package io.cloudx.sdk.renderer

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.adapter.CloudXAdViewAdapter
import io.cloudx.sdk.adapter.CloudXAdViewAdapterListener
import io.cloudx.sdk.adapter.CloudXFullscreenAdapter
import io.cloudx.sdk.adapter.CloudXFullscreenAdapterListener
import io.cloudx.sdk.adapter.CloudXInterstitialAdapter
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterListener
import io.cloudx.sdk.adapter.CloudXRewardedAdapter
import io.cloudx.sdk.adapter.CloudXRewardedAdapterListener
import io.cloudx.sdk.internal.bid.CreativeType
import io.cloudx.sdk.internal.renderer.AdViewRendererFactory
import io.cloudx.sdk.internal.renderer.CreativeRenderer
import io.cloudx.sdk.internal.renderer.FullscreenRendererFactory
import io.cloudx.sdk.internal.renderer.MetricsRendererTelemetry
import io.cloudx.sdk.toCloudXError

internal object CloudXCreativeRenderer : CreativeRenderer {

    override val interstitial = object : FullscreenRendererFactory<CloudXInterstitialAdapterListener, CloudXInterstitialAdapter> {
        override fun create(
            context: Context, adm: String, listener: CloudXInterstitialAdapterListener, creativeType: CreativeType,
            playerConfig: String?, telemetry: MetricsRendererTelemetry, bidId: String, bidAdomain: List<String>,
        ): CloudXInterstitialAdapter = object : TextAd(adm, listener, telemetry), CloudXInterstitialAdapter {}
    }

    override val rewarded = object : FullscreenRendererFactory<CloudXRewardedAdapterListener, CloudXRewardedAdapter> {
        override fun create(
            context: Context, adm: String, listener: CloudXRewardedAdapterListener, creativeType: CreativeType,
            playerConfig: String?, telemetry: MetricsRendererTelemetry, bidId: String, bidAdomain: List<String>,
        ): CloudXRewardedAdapter = object : TextAd(adm, listener, telemetry), CloudXRewardedAdapter {
            override fun beforeHide() = listener.onEligibleForReward()
        }
    }

    override val banner = object : AdViewRendererFactory {
        override fun create(
            context: Context, adm: String, listener: CloudXAdViewAdapterListener, creativeType: CreativeType,
            isMrec: Boolean, telemetry: MetricsRendererTelemetry, bidId: String, bidAdomain: List<String>,
        ): CloudXAdViewAdapter = object : CloudXAdViewAdapter {
            private var shown = false
            override val view: View = textView(context, adm).apply {
                setOnClickListener { listener.onClick() }
                addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                    override fun onViewAttachedToWindow(v: View) {
                        if (!shown) listener.onImpression().also { shown = true }
                    }

                    override fun onViewDetachedFromWindow(v: View) = Unit
                })
            }

            override fun load() = loadText(adm, listener, telemetry)

            override fun destroy() = Unit
        }
    }

    private fun textView(context: Context, text: String) = TextView(context).apply {
        this.text = text
        gravity = Gravity.CENTER
        setTextColor(Color.BLACK)
        setBackgroundColor(Color.rgb(255, 236, 179))
    }

    private fun loadText(adm: String, listener: CloudXFullscreenAdapterListener, telemetry: MetricsRendererTelemetry) {
        if (adm.isBlank()) {
            telemetry.record("load_failed")
            listener.onLoadError(CloudXErrorCode.ADAPTER_ERROR.toCloudXError("Empty creative"))
        } else {
            telemetry.record("loaded")
            listener.onLoad()
        }
    }

    private abstract class TextAd(
        private val adm: String,
        private val listener: CloudXFullscreenAdapterListener,
        private val telemetry: MetricsRendererTelemetry,
    ) : CloudXFullscreenAdapter {
        private var dialog: Dialog? = null

        open fun beforeHide() = Unit

        override fun load() = loadText(adm, listener, telemetry)

        override fun show(activity: Activity) {
            val content = LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                setBackgroundColor(Color.WHITE)
                addView(textView(activity, adm).apply { setOnClickListener { listener.onClick() } }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
                addView(Button(activity).apply {
                    text = "Close"
                    setOnClickListener {
                        dialog?.dismiss()
                        beforeHide()
                        listener.onHide()
                    }
                })
            }
            dialog = Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen).apply {
                setContentView(content)
                setCancelable(false)
                show()
            }
            telemetry.record("shown")
            listener.onShow()
            listener.onImpression()
        }

        override fun destroy() {
            dialog?.dismiss()
        }
    }
}
