/*
 * Drives banner and MREC views through UnityBridge. It checks the auction requests the server
 * receives, the listener events and the views placed under android.R.id.content.
 */
package io.cloudx.sdk

import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import io.cloudx.sdk.jni_bridge.UnityBridge
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.time.Duration

class AdViewTest : SdkTestBase() {

    @Before
    fun init() {
        // Starting from an initialized SDK with no recorded events keeps "initialized" out of the
        // event lists compared below.
        initialize()
        recorder.events.clear()
    }

    /**
     * singleOrNull is null for no ad view and also for more than one, so later checks need exactly
     * one view in the content.
     */
    private fun adView(): CloudXAdView? = activity.findViewById<ViewGroup>(android.R.id.content)!!.let { content ->
        (0 until content.childCount).map { content.getChildAt(it) }.filterIsInstance<CloudXAdView>().singleOrNull()
    }

    private fun gravity() = (adView()!!.layoutParams as FrameLayout.LayoutParams).gravity

    @Test
    fun bannerIsPlacedLoadedShownHiddenRefreshedAndDestroyed() {
        UnityBridge.createHorizontalBanner("banner-1", "topcenter", recorder, recorder)
        UnityBridge.setBannerPlacement("banner-1", "menu")
        UnityBridge.setBannerCustomData("banner-1", "cd")
        // A JSON object value arrives in the auction's ext as an object, not as text.
        UnityBridge.setBannerExtraParameterJson("banner-1", "k", "{\"v\":true}")
        UnityBridge.loadBanner("banner-1")
        val ext = awaitRequest("/auction").getJSONObject("ext")
        assertEquals("menu", ext.getString("placement"))
        assertEquals("cd", ext.getString("customData"))
        assertEquals(true, ext.getJSONObject("k").getBoolean("v"))
        await { "revenue" in recorder.events }
        assertEquals(listOf("loaded", "displayed", "revenue"), recorder.events)
        assertEquals(Gravity.TOP or Gravity.CENTER_HORIZONTAL, gravity())

        UnityBridge.hideBanner("banner-1")
        idle()
        assertEquals(View.GONE, adView()!!.visibility)
        UnityBridge.showBanner("banner-1")
        idle()
        assertEquals(View.VISIBLE, adView()!!.visibility)

        UnityBridge.startBannerAutoRefresh("banner-1")
        idle()
        // Moving the main looper's clock 30 seconds ahead is enough for auto refresh to run a
        // second auction.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        await { requests("/auction").size == 2 }
        UnityBridge.stopBannerAutoRefresh("banner-1")
        idle()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60))
        // The real sleep gives any background request already started time to reach the server
        // before the count.
        Thread.sleep(300)
        idle()
        assertEquals(2, requests("/auction").size)

        UnityBridge.destroyBanner("banner-1")
        idle()
        assertNull(adView())
        // With the view destroyed, the manager has no entry for the id, so this load only logs and
        // no third auction appears.
        UnityBridge.loadBanner("banner-1")
        idle()
        assertEquals(2, requests("/auction").size)
    }

    @Test
    fun mrecAndVerticalBannerTakeTheirPositions() {
        // "nowhere" is not a known position; the check below shows the view placed at bottom
        // centre.
        UnityBridge.createMrec("mrec-1", "nowhere", recorder, recorder)
        UnityBridge.loadMrec("mrec-1")
        await { "loaded" in recorder.events }
        assertEquals(Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL, gravity())
        assertEquals(CloudXAdFormat.MREC, recorder.lastAd!!.adFormat)
        UnityBridge.destroyMrec("mrec-1")

        // The MREC must be gone by now, since gravity() fails unless exactly one ad view is
        // present.
        UnityBridge.createVerticalBanner("banner-1", "Right", recorder, recorder)
        idle()
        assertEquals(Gravity.END or Gravity.CENTER_VERTICAL, gravity())
        assertEquals(90f, adView()!!.rotation)
        UnityBridge.destroyBanner("banner-1")
        idle()
    }
}
