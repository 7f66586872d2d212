/*
 * Loads and shows interstitial, rewarded and app-open ads through UnityBridge. It checks listener
 * event order, readiness flags, extra parameters in the auction request and error codes. Each test
 * starts from an initialized SDK with the recorder's events cleared.
 */
package io.cloudx.sdk

import io.cloudx.sdk.internal.bid.BidResponseOverrideLoaderFactory
import io.cloudx.sdk.jni_bridge.UnityBridge
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import java.io.File

class FullscreenAdsTest : SdkTestBase() {

    @Before
    fun init() {
        initialize()
        recorder.events.clear()
    }

    private fun awaitEvent(name: String) = await { name in recorder.events }

    @Test
    fun interstitialLoadsShowsAndHides() {
        UnityBridge.loadInterstitial("interstitial-1", recorder, recorder)
        awaitEvent("loaded")
        // The ad is ready after loading and no longer ready once shown, so each loaded ad is shown
        // once.
        assertTrue(UnityBridge.isInterstitialReady("interstitial-1"))
        // The placement passed to show is the one reported on the displayed ad.
        UnityBridge.showInterstitial("interstitial-1", "level_end", "data")
        awaitEvent("revenue")
        assertFalse(UnityBridge.isInterstitialReady("interstitial-1"))
        close()
        awaitEvent("hidden")
        assertEquals(listOf("loaded", "displayed", "revenue", "hidden"), recorder.events)
        assertEquals("level_end", recorder.lastAd!!.placement)
        assertEquals(1.25, recorder.lastAd!!.revenue, 0.0)
        // An impression event is also posted to /event.
        awaitRequest("/event") { it.optString("event") == "impression" }
    }

    @Test
    fun rewardedRewardsBeforeHidden() {
        UnityBridge.loadRewarded("rewarded-1", recorder, recorder)
        awaitEvent("loaded")
        UnityBridge.showRewarded("rewarded-1", null, null)
        awaitEvent("displayed")
        close()
        awaitEvent("hidden")
        // The reward arrives after revenue and before hidden.
        assertEquals(listOf("loaded", "displayed", "revenue", "rewarded", "hidden"), recorder.events)
    }

    @Test
    fun appOpenUsesTheNetworkAdapterOrAWrappedInterstitial() {
        // The Demo network fills "appopen-demo", while CloudX fills "appopen-1" below.
        UnityBridge.loadAppOpen("appopen-demo", recorder, recorder)
        awaitEvent("loaded")
        assertEquals("Demo", recorder.lastAd!!.networkName)
        UnityBridge.showAppOpen("appopen-demo", null, null)
        awaitEvent("displayed")
        close()
        awaitEvent("hidden")

        recorder.events.clear()
        UnityBridge.loadAppOpen("appopen-1", recorder, recorder)
        awaitEvent("loaded")
        assertEquals("CloudX", recorder.lastAd!!.networkName)
        UnityBridge.showAppOpen("appopen-1", null, null)
        awaitEvent("displayed")
        close()
        awaitEvent("hidden")
        // After being shown, the app-open ad is not ready until it is loaded again.
        assertFalse(UnityBridge.isAppOpenReady("appopen-1"))
    }

    @Test
    fun extraParametersReachTheBidRequest() {
        // Parameters set before the first load are kept per ad unit. Setting null removes a key,
        // so "dropped" never reaches ext.
        UnityBridge.setInterstitialExtraParameterJson("interstitial-1", "pending", "{\"a\":1}")
        UnityBridge.setInterstitialExtraParameterJson("interstitial-1", "dropped", "[2]")
        UnityBridge.setInterstitialExtraParameterJson("interstitial-1", "dropped", null)
        UnityBridge.loadInterstitial("interstitial-1", recorder, recorder)
        var ext = awaitRequest("/auction").getJSONObject("ext")
        assertEquals(1, ext.getJSONObject("pending").getInt("a"))
        assertFalse(ext.has("dropped"))
        awaitEvent("loaded")

        UnityBridge.setInterstitialExtraParameterJson("interstitial-1", "later", "\"x\"")
        // "{broken" is not JSON and is ignored, so "later" keeps the string "x" set just before.
        UnityBridge.setInterstitialExtraParameterJson("interstitial-1", "later", "{broken")
        UnityBridge.setInterstitialExtraParameterJson("interstitial-1", "pending", null)
        // Clearing the recorded requests makes awaitRequest wait for the second auction rather
        // than return the first.
        server.requests.clear()
        UnityBridge.loadInterstitial("interstitial-1", recorder, recorder)
        ext = awaitRequest("/auction").getJSONObject("ext")
        assertEquals("x", ext.getString("later"))
        assertFalse(ext.has("pending"))
    }

    @Test
    fun failuresReachTheListener() {
        UnityBridge.loadInterstitial("no-such-unit", recorder, recorder)
        awaitEvent("loadFailed")
        assertEquals(CloudXErrorCode.AD_UNIT_NOT_FOUND, recorder.lastError!!.code)

        // With no bid network for the unit, the auction has no winner and the load fails with
        // NO_FILL. Counting loadFailed events tells this failure from the one before.
        server.bidNetworks["rewarded-1"] = null
        UnityBridge.loadRewarded("rewarded-1", recorder, recorder)
        await { recorder.events.count { it == "loadFailed" } == 2 }
        assertEquals(CloudXErrorCode.NO_FILL, recorder.lastError!!.code)
        // Showing after a failed load reports displayFailed with AD_NOT_READY.
        UnityBridge.showRewarded("rewarded-1", null, null)
        awaitEvent("displayFailed")
        assertEquals(CloudXErrorCode.AD_NOT_READY, recorder.lastError!!.code)

        // A network with no rewarded adapter cannot load its bid.
        server.bidNetworks["rewarded-1"] = "Demo"
        UnityBridge.loadRewarded("rewarded-1", recorder, recorder)
        await { recorder.events.count { it == "loadFailed" } == 3 }
        assertEquals(CloudXErrorCode.ADAPTER_ERROR, recorder.lastError!!.code)
    }

    @Test
    fun onlyPostBidUnitsFallBackToTheNextBid() {
        // A local answer replaces the auction's; its best bid's creative is empty.
        fun bid(price: Double, adm: String) = JSONObject().put("id", "b$price").put("price", price)
            .put("network", "CloudX").put("adm", adm).put("creativeType", "HTML").put("networkPlacement", JSONObject.NULL)
        File(activity.filesDir, BidResponseOverrideLoaderFactory.OVERRIDE_FILE).writeText(
            JSONObject().put("auctionId", "local").put("bids", JSONArray(listOf(bid(2.0, "ad"), bid(3.0, " ")))).toString()
        )
        // The 3.0 bid wins, but its blank creative cannot load. interstitial-1 then fails, while
        // interstitial-demo falls back to the 2.0 bid.
        UnityBridge.loadInterstitial("interstitial-1", recorder, recorder)
        awaitEvent("loadFailed")
        UnityBridge.loadInterstitial("interstitial-demo", recorder, recorder)
        awaitEvent("loaded")
        assertEquals(2.0, recorder.lastAd!!.revenue, 0.0)
        // The JSON null networkPlacement reads back as null, not as "null".
        assertNull(recorder.lastAd!!.networkPlacement)
    }

    @Test
    fun destroyForgetsTheAd() {
        UnityBridge.loadInterstitial("interstitial-1", recorder, recorder)
        awaitEvent("loaded")
        // Destroying a loaded ad drops it, so the unit reports not ready.
        UnityBridge.destroyInterstitial("interstitial-1")
        idle()
        assertFalse(UnityBridge.isInterstitialReady("interstitial-1"))
    }
}
