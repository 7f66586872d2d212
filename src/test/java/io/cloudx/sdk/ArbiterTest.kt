/*
 * Passes arbiter bids as JSON through UnityBridge. It checks both the /arbiter request and the
 * result handed to the recorder.
 */
package io.cloudx.sdk

import io.cloudx.sdk.jni_bridge.UnityBridge
import org.junit.Assert.assertEquals
import org.junit.Test

class ArbiterTest : SdkTestBase() {

    @Test
    fun theServerPicksTheHighestPricedBid() {
        initialize()
        // The AdMob entry's manual revenue of 1.5 is sent as that bid's price. The APPLOVIN
        // entry's extras price of "2.25" beats it, so the result is the second bid, with id "1".
        UnityBridge.arbiter(
            "[{\"platform\":\"ADMOB\",\"adUnitId\":\"admob-1\",\"networkName\":\"AdMob\",\"manualRevenuePerImpressionUSD\":1.5,\"extras\":{\"a\":\"b\"}}," +
                "{\"platform\":\"APPLOVIN\",\"extras\":{\"price\":\"2.25\"}}]",
            recorder,
        )
        await { recorder.result != null }
        val bids = requests("/arbiter").single().getJSONArray("bids")
        assertEquals("admob-1", bids.getJSONObject(0).getString("adUnitId"))
        assertEquals(1.5, bids.getJSONObject(0).getDouble("price"), 0.0)
        assertEquals("1", recorder.result!!.id)
        assertEquals(CloudXArbiterPlatform.APPLOVIN, recorder.result!!.platform)
        assertEquals("2.25", recorder.result!!.extras["price"])
    }

    @Test
    fun noUsableBidsOrNoServerGiveNone() {
        initialize()
        // An AdMob entry without adUnitId is dropped by the parser, leaving no bids, so NONE comes
        // back without any /arbiter request.
        UnityBridge.arbiter("[{\"platform\":\"ADMOB\"}]", recorder)
        await { recorder.result != null }
        assertEquals(CloudXArbiterPlatform.NONE, recorder.result!!.platform)
        assertEquals(0, requests("/arbiter").size)

        recorder.result = null
        // With the server stopped, the request fails and the result is still NONE rather than no
        // answer.
        server.stop()
        UnityBridge.arbiter("[{\"platform\":\"APPLOVIN\"}]", recorder)
        await { recorder.result != null }
        assertEquals(CloudXArbiterPlatform.NONE, recorder.result!!.platform)
    }
}
