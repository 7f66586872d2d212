/*
 * Drives the SDK through the Unity bridge inside a Robolectric test. It starts a local ad-server
 * stub, points the config endpoint at it and gives the player a real activity, then initializes,
 * loads an interstitial, shows it, clicks the first button of the shown dialog and waits for
 * onAdHidden, printing every step. The done flag is shared: the initialization callbacks set it
 * and onAdHidden sets it again, so it has to be reset between those two waits. Every wait goes
 * through waitFor, which runs the main looper's pending tasks so that the SDK's main-thread
 * callbacks actually fire.
 */
package io.cloudx.example

import android.app.Activity
import android.os.Looper
import com.unity3d.player.UnityPlayer
import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXAdRevenueListener
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXInitializationListener
import io.cloudx.sdk.CloudXInterstitialListener
import io.cloudx.sdk.internal.testing.CXDebugConfig
import io.cloudx.sdk.jni_bridge.UnityBridge
import io.cloudx.stub.server.AdServerStub
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * Does the Unity game's part against the ad-server stand-in: initialize, load an interstitial,
 * show it and close it, printing every callback. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner::class)
class InterstitialExample {
    /**
     * Written by the listeners on the main looper and read by the waitFor conditions.
     */
    private var done = false

    /**
     * Polls for up to 10 seconds, idling the main looper before each 10 ms sleep so that queued
     * main-thread work runs. A timeout only prints a message; it never fails the test.
     */
    private fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        // The condition is checked once more here, so a result that arrives during the last sleep
        // still counts as reached.
        println(if (condition()) "-- $what" else "-- gave up waiting: $what")
    }

    @Test
    fun run() {
        val server = AdServerStub().start()
        CXDebugConfig.configEndpointUrl = server.configUrl
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity::class.java).setup().get()

        UnityBridge.initialize("demo-app-key", "example-1.0", object : CloudXInitializationListener {
            override fun onInitialized() = println("onInitialized").also { done = true }
            override fun onInitializationFailed(error: CloudXError) = println("onInitializationFailed $error").also { done = true }
        })
        // Returns on either outcome, because both initialization callbacks set done.
        waitFor("initialized") { done }

        val listener = object : CloudXInterstitialListener {
            override fun onAdLoaded(ad: CloudXAd) = println("onAdLoaded $ad")
            override fun onAdLoadFailed(adUnitId: String, error: CloudXError) = println("onAdLoadFailed $adUnitId $error")
            override fun onAdDisplayed(ad: CloudXAd) = println("onAdDisplayed $ad")
            override fun onAdDisplayFailed(ad: CloudXAd, error: CloudXError) = println("onAdDisplayFailed $error")
            override fun onAdHidden(ad: CloudXAd) = println("onAdHidden $ad").also { done = true }
            override fun onAdClicked(ad: CloudXAd) = println("onAdClicked $ad")
        }
        val revenueListener = object : CloudXAdRevenueListener {
            override fun onAdRevenuePaid(ad: CloudXAd) = println("onAdRevenuePaid ${ad.revenue} from ${ad.networkName}")
        }
        UnityBridge.loadInterstitial("interstitial-1", listener, revenueListener)
        // Waits by polling readiness instead of waiting for onAdLoaded.
        waitFor("loaded") { UnityBridge.isInterstitialReady("interstitial-1") }
        println("isInterstitialReady: ${UnityBridge.isInterstitialReady("interstitial-1")}")

        // Still true from initialization; without this reset the "hidden" wait would return at
        // once.
        done = false
        UnityBridge.showInterstitial("interstitial-1", "level_end", null)
        // A show is detected as the latest Robolectric dialog being on screen.
        waitFor("shown") { ShadowDialog.getLatestDialog()?.isShowing == true }
        println("The player taps Close")
        // The close control is taken to be the first Button in the dialog's view tree; if there is
        // none, the safe call skips the click and the next wait times out.
        findButton(ShadowDialog.getLatestDialog().window!!.decorView)?.performClick()
        waitFor("hidden") { done }
        Thread.sleep(500)
        server.stop()
        println("The server saw ${server.requests.size} requests: ${server.requests.map { it.path }}")
    }

    /**
     * Depth-first search in child order that returns the first Button found, or null when the
     * subtree has none.
     */
    private fun findButton(view: android.view.View): android.widget.Button? = when (view) {
        is android.widget.Button -> view
        is android.view.ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findButton(view.getChildAt(it)) }
        else -> null
    }
}
