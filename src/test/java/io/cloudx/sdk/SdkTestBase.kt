/*
 * Shared Robolectric setup for the SDK tests. Recorder implements every SDK listener and logs each
 * callback by name, keeping the latest ad, error and arbiter result. Each test gets a fresh local
 * AdServerStub as its config endpoint, cleared CloudX contexts and a resumed activity in
 * UnityPlayer. Teardown destroys the bridge's fullscreen ads, clears key values, drains the main
 * looper and then stops the server. Tests drive UnityBridge and use await, which alternates
 * main-looper runs with short sleeps, to wait for recorded callbacks or server requests.
 */
package io.cloudx.sdk

import android.app.Activity
import android.app.Dialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.unity3d.player.UnityPlayer
import io.cloudx.sdk.internal.testing.CXDebugConfig
import io.cloudx.sdk.jni_bridge.UnityBridge
import io.cloudx.stub.server.AdServerStub
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Every listener at once: each callback is recorded as its name and the ad unit or result. */
class Recorder : CloudXInterstitialListener, CloudXRewardedListener, CloudXAppOpenListener, CloudXAdViewListener,
    CloudXAdRevenueListener, CloudXInitializationListener, CloudXArbiterListener {
    /**
     * Synchronized because SDK callbacks may arrive on other threads while await reads the list
     * from the test thread.
     */
    val events: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())
    var lastError: CloudXError? = null
    var lastAd: CloudXAd? = null
    var result: CloudXArbiterResult? = null

    /**
     * The fields are set before the name is added, so once a name appears they already hold that
     * callback's values. They are never cleared, only overwritten by a later non-null value.
     */
    private fun add(name: String, ad: CloudXAd? = null, error: CloudXError? = null) {
        ad?.let { lastAd = it }
        error?.let { lastError = it }
        events.add(name)
    }

    override fun onInitialized() = add("initialized")
    override fun onInitializationFailed(error: CloudXError) = add("initFailed", error = error)
    override fun onAdLoaded(ad: CloudXAd) = add("loaded", ad)
    override fun onAdLoadFailed(adUnitId: String, error: CloudXError) = add("loadFailed", error = error)
    override fun onAdDisplayed(ad: CloudXAd) = add("displayed", ad)
    override fun onAdDisplayFailed(ad: CloudXAd, error: CloudXError) = add("displayFailed", ad, error)
    override fun onAdHidden(ad: CloudXAd) = add("hidden", ad)
    override fun onAdClicked(ad: CloudXAd) = add("clicked", ad)
    override fun onUserRewarded(ad: CloudXAd) = add("rewarded", ad)
    override fun onAdRevenuePaid(ad: CloudXAd) = add("revenue", ad)
    override fun onCompleted(result: CloudXArbiterResult) {
        this.result = result
        add("arbiter")
    }
}

/** Starts the ad-server stand-in, points the SDK at it and plays Unity's part. */
@RunWith(RobolectricTestRunner::class)
abstract class SdkTestBase {
    lateinit var server: AdServerStub
    lateinit var activity: Activity
    val recorder = Recorder()

    @Before
    fun startServer() {
        server = AdServerStub().start()
        // Set before any initialize so the config fetch reaches this test's server, whose port
        // differs each run because the server binds port 0.
        CXDebugConfig.configEndpointUrl = server.configUrl
        // Reset because CloudX holds these statically, so one test's activity does not carry into
        // the next.
        CloudX.sdkContext = null
        CloudX.appContext = null
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        UnityPlayer.currentActivity = activity
    }

    @After
    fun stopServer() {
        UnityBridge.destroyAllInterstitials()
        UnityBridge.destroyAllRewarded()
        UnityBridge.destroyAllAppOpens()
        UnityBridge.clearAllKeyValues()
        // Runs whatever the teardown calls posted to the main looper while the server is still up
        // to answer them.
        idle()
        server.stop()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until [condition] holds; fails after 10 s. */
    fun await(condition: () -> Boolean) {
        // Uses a wall-clock deadline because the server and SDK work run on real threads. A
        // condition that is already true returns at once, without idling.
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            assertTrue("timed out; recorded ${recorder.events}", System.currentTimeMillis() < end)
            idle()
            Thread.sleep(5)
        }
    }

    fun initialize(appKey: String = "demo-app-key") {
        UnityBridge.initialize(appKey, "test-plugin", recorder)
        // Matches both "initialized" and "initFailed", so this waits for either outcome and does
        // not assert success.
        await { recorder.events.any { it.startsWith("init") } }
    }

    /**
     * Iterating needs the list's own lock, since the server thread adds to it concurrently. Bodies
     * come back in arrival order.
     */
    fun requests(path: String): List<JSONObject> = synchronized(server.requests) { server.requests.filter { it.path == path }.map { it.body } }

    fun awaitRequest(path: String, match: (JSONObject) -> Boolean = { true }): JSONObject {
        await { requests(path).any(match) }
        // Reads the requests again and takes the newest match, which may be newer than the one
        // that ended the wait.
        return requests(path).last(match)
    }

    fun latestDialog(): Dialog = ShadowDialog.getLatestDialog()

    fun button(view: View): Button? = when (view) {
        is Button -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { button(view.getChildAt(it)) }
        else -> null
    }

    /** Taps the shown dialog's Close button. */
    fun close() {
        // The dialogs these tests open hold a single Button, Close, so the first one found is it.
        // A missing window or button throws.
        button(latestDialog().window!!.decorView)!!.performClick()
    }
}
