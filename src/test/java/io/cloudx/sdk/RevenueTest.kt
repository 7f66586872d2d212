/*
 * Checks that revenue reaches /revenue from three sources: JSON reported through UnityBridge,
 * LevelPlay impressions and AppLovin MAX impressions. It also checks that an IlrdTracker
 * subscribes to its providers while it is being built.
 */
package io.cloudx.sdk

import com.applovin.mediation.MaxAd
import com.applovin.sdk.AppLovinSdk
import com.unity3d.mediation.LevelPlay
import com.unity3d.mediation.impression.LevelPlayImpressionData
import io.cloudx.sdk.internal.ilrd.IlrdService
import io.cloudx.sdk.internal.ilrd.IlrdTracker
import io.cloudx.sdk.internal.ilrd.model.IlrdProviderEvent
import io.cloudx.sdk.internal.ilrd.provider.IlrdProvider
import io.cloudx.sdk.internal.ilrd.provider.PublisherReportedIlrd
import io.cloudx.sdk.internal.util.toSuccess
import io.cloudx.sdk.jni_bridge.UnityBridge
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.onSubscription
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class RevenueTest : SdkTestBase() {

    /**
     * Waits for the /revenue request of one platform and returns its adRevenue block.
     */
    private fun revenue(platform: String): JSONObject =
        awaitRequest("/revenue") { it.getJSONObject("adRevenue").getString("platform") == platform }.getJSONObject("adRevenue")

    @Test
    fun publisherReportedRevenueReachesTheEndpoint() {
        initialize()
        // A missing platform and text that is not JSON are both refused with false.
        assertFalse(UnityBridge.reportRevenueData("{\"revenue\":1.0}"))
        assertFalse(UnityBridge.reportRevenueData("not json"))
        // Lowercase "admob" is accepted, and "Rewarded_Video" is reported as adType "Rewarded".
        // The blank network name is sent as JSON null.
        assertTrue(UnityBridge.reportRevenueData("{\"platform\":\"admob\",\"revenue\":0.5,\"adFormat\":\"Rewarded_Video\",\"networkName\":\" \",\"precision\":\"EXACT\"}"))
        val event = revenue("ADMOB")
        assertEquals(0.5, event.getDouble("revenue"), 0.0)
        assertEquals("Rewarded", event.getString("adType"))
        assertEquals("EXACT", event.getString("precision"))
        assertTrue(event.isNull("networkName"))

        // A new tracker hears its providers before it returns, so no early revenue is lost.
        var subscribedOn: Thread? = null
        val provider = object : IlrdProvider {
            override val platform = IlrdProvider.Platform.LevelPlay
            // onSubscription records the thread on which the tracker subscribes.
            override val events = MutableSharedFlow<IlrdProviderEvent>().onSubscription { subscribedOn = Thread.currentThread() }
            override fun subscribe() = Unit.toSuccess()
            override fun unsubscribe() = Unit.toSuccess()
        }
        // Only the constructor runs before the check, so the subscription happened during
        // construction on this thread.
        IlrdTracker(IlrdService(mapOf(provider.platform to provider)), CloudX.sdkContext!!.tracker, emptyMap(), PublisherReportedIlrd())
        assertEquals(Thread.currentThread(), subscribedOn)
    }

    @Test
    fun levelPlayAndAppLovinImpressionsReachTheEndpoint() {
        initialize()
        // A CloudX win for the ad unit is joined to the impression.
        UnityBridge.loadInterstitial("interstitial-1", recorder, recorder)
        await { "loaded" in recorder.events }
        Thread.sleep(200)
        // instanceId matches the CloudX ad unit just loaded, so the event carries that auction's
        // price of 1.25; the empty adNetwork is sent as null.
        LevelPlay.deliverImpression(LevelPlayImpressionData(revenue = 0.02, adFormat = "interstitial", instanceId = "interstitial-1", adNetwork = ""))
        val levelPlay = revenue("LevelPlay")
        assertEquals("Interstitial", levelPlay.getString("adType"))
        assertTrue(levelPlay.isNull("networkName"))
        assertEquals(1.25, levelPlay.getJSONObject("auctionResult").getDouble("price"), 0.0)

        // The MAX format "BANNER" is reported as adType "Banner".
        AppLovinSdk.getInstance(activity).deliverImpression(MaxAd(adUnitId = "max-1", format = "BANNER", networkName = "Net", revenue = 0.03))
        val appLovin = revenue("AppLovin")
        assertEquals("Banner", appLovin.getString("adType"))
        assertEquals("Net", appLovin.getString("networkName"))
    }

    @Test
    fun revenueIsRefusedBeforeInitialize() {
        // Before initialize, even valid revenue data is refused.
        assertFalse(UnityBridge.reportRevenueData("{\"platform\":\"ADMOB\",\"revenue\":0.5}"))
    }
}
