/*
 * Creates, places and drives the bridge's ad views. The two create methods turn a position string
 * into a FrameLayout gravity and a rotation. create then builds, sizes and adds the view over the
 * content. Every later call finds the view again by ad unit id, and a call for an id with no view
 * only logs a warning.
 */
package io.cloudx.sdk.jni_bridge.internal

import android.app.Activity
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import io.cloudx.sdk.CloudX
import io.cloudx.sdk.CloudXAdRevenueListener
import io.cloudx.sdk.CloudXAdView
import io.cloudx.sdk.CloudXAdViewListener
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.jni_bridge.AdViewPosition
import io.cloudx.sdk.jni_bridge.AdViewVerticalPosition

/** The bridge's banner (or MREC) views by ad unit id, laid over the activity's content. Main thread only. */
internal class JniAdViewManager(private val isMrec: Boolean) {
    private val logger = CXLogger.forComponent(if (isMrec) "JniMrecManager" else "JniBannerManager")
    /**
     * Holds one view per ad unit id in a plain map, so it depends on the main-thread rule above.
     */
    private val adViews = mutableMapOf<String, CloudXAdView>()

    fun createHorizontalAdView(activity: Activity, adUnitId: String, position: String, listener: CloudXAdViewListener, revenueListener: CloudXAdRevenueListener) {
        // Each of the nine grid positions maps to a FrameLayout gravity; START and END follow the
        // layout direction.
        val gravity = when (AdViewPosition.fromString(position)) {
            AdViewPosition.TopLeft -> Gravity.TOP or Gravity.START
            AdViewPosition.TopCenter -> Gravity.TOP or Gravity.CENTER_HORIZONTAL
            AdViewPosition.TopRight -> Gravity.TOP or Gravity.END
            AdViewPosition.CenterLeft -> Gravity.CENTER_VERTICAL or Gravity.START
            AdViewPosition.Centered -> Gravity.CENTER
            AdViewPosition.CenterRight -> Gravity.CENTER_VERTICAL or Gravity.END
            AdViewPosition.BottomLeft -> Gravity.BOTTOM or Gravity.START
            AdViewPosition.BottomCenter -> Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
            AdViewPosition.BottomRight -> Gravity.BOTTOM or Gravity.END
        }
        create(activity, adUnitId, listener, revenueListener, gravity, 0f)
    }

    fun createVerticalAdView(activity: Activity, adUnitId: String, verticalPosition: String, listener: CloudXAdViewListener, revenueListener: CloudXAdRevenueListener) {
        when (AdViewVerticalPosition.fromString(verticalPosition)) {
            // Left turns the view a quarter turn counter-clockwise and Right clockwise, each
            // centred vertically at its side.
            AdViewVerticalPosition.Left -> create(activity, adUnitId, listener, revenueListener, Gravity.START or Gravity.CENTER_VERTICAL, -90f)
            AdViewVerticalPosition.Right -> create(activity, adUnitId, listener, revenueListener, Gravity.END or Gravity.CENTER_VERTICAL, 90f)
        }
    }

    private fun create(activity: Activity, adUnitId: String, listener: CloudXAdViewListener, revenueListener: CloudXAdRevenueListener, gravity: Int, rotation: Float) {
        // Destroys any view already kept under this id before building its replacement, so a
        // repeated create never leaves the old view tracked.
        adViews.remove(adUnitId)?.destroy()
        val adView = if (isMrec) CloudX.createMREC(activity, adUnitId) else CloudX.createBanner(activity, adUnitId)
        adView.listener = listener
        adView.revenueListener = revenueListener
        val density = activity.resources.displayMetrics.density
        // Sizes are fixed in dp, 320×50 for a banner and 300×250 for an MREC, then converted to
        // pixels; at density 2 a banner is 640×100.
        val width = ((if (isMrec) 300 else 320) * density).toInt()
        val height = ((if (isMrec) 250 else 50) * density).toInt()
        // Worked at density 2 for a Right banner: the turned 640×100 view spans 100 px about a
        // centre 320 px from the edge. It must move 90/90 × (640 − 100) / 2 = 270 px, and a Left
        // banner moves −270.
        adView.rotation = rotation
        // Rotation turns the view about its centre; this shift brings the turned view to the edge.
        adView.translationX = rotation / 90f * (width - height) / 2f
        // addContentView lays the view over the activity's existing content rather than replacing
        // it.
        activity.addContentView(adView, FrameLayout.LayoutParams(width, height, gravity))
        adViews[adUnitId] = adView
    }

    private fun adView(adUnitId: String, call: String): CloudXAdView? =
        adViews[adUnitId] ?: null.also { logger.w("$call: no ad view for adUnitId=$adUnitId") }

    fun destroy(adUnitId: String) {
        adView(adUnitId, "destroy")?.destroy()
        adViews.remove(adUnitId)
    }

    fun load(adUnitId: String) { adView(adUnitId, "load")?.load() }
    fun setPlacement(adUnitId: String, placement: String?) { adView(adUnitId, "setPlacement")?.placement = placement }
    fun setCustomData(adUnitId: String, customData: String?) { adView(adUnitId, "setCustomData")?.customData = customData }
    fun setExtraParameter(adUnitId: String, key: String, value: Any?) { adView(adUnitId, "setExtraParameter")?.setExtraParameter(key, value) }
    fun startAutoRefresh(adUnitId: String) { adView(adUnitId, "startAutoRefresh")?.startAutoRefresh() }
    fun stopAutoRefresh(adUnitId: String) { adView(adUnitId, "stopAutoRefresh")?.stopAutoRefresh() }
    fun show(adUnitId: String) { adView(adUnitId, "show")?.visibility = View.VISIBLE }
    /**
     * GONE also takes the view out of layout; show only restores visibility and does not load.
     */
    fun hide(adUnitId: String) { adView(adUnitId, "hide")?.visibility = View.GONE }
}
