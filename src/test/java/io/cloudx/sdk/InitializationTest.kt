/*
 * Covers initialize through UnityBridge. It checks the /config request and init event, refused
 * keys and the offline fallback, and log level names. It also checks targeting values in later
 * auctions and privacy choices that are stored, sent and pushed to adapters.
 */
package io.cloudx.sdk

import io.cloudx.sdk.adapter.CloudXAdapterPrivacy
import io.cloudx.sdk.internal.LogcatHandler
import io.cloudx.sdk.internal.privacy.PrivacyService
import io.cloudx.sdk.internal.testing.CXDebugConfig
import io.cloudx.sdk.jni_bridge.UnityBridge
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class InitializationTest : SdkTestBase() {

    @Test
    fun initializeFetchesConfigAndSendsInitEvent() {
        initialize()
        assertEquals(listOf("initialized"), recorder.events)
        assertTrue(UnityBridge.isInitialized())
        assertEquals(SDK_VERSION, UnityBridge.getVersion())
        // The config request comes first, carrying the app key as a Bearer token and the plugin
        // version in its sdk block.
        val config = server.requests.first()
        assertEquals("/config", config.path)
        assertEquals("Bearer demo-app-key", config.authorization)
        assertEquals("test-plugin", config.body.getJSONObject("sdk").getString("pluginVersion"))
        awaitRequest("/event") { it.optString("event") == "init" }
    }

    @Test
    fun refusedKeyOrUnreachableServerFails() {
        // The server refuses this key; postForResult maps 401 and 403 to INVALID_APP_KEY.
        initialize("unknown-key")
        assertEquals(CloudXErrorCode.INVALID_APP_KEY, recorder.lastError!!.code)
        assertFalse(UnityBridge.isInitialized())
        recorder.events.clear()

        initialize()
        recorder.events.clear()
        server.stop()
        // Pointing the config URL at port 1 of the loopback address makes the request fail with an
        // I/O error.
        CXDebugConfig.configEndpointUrl = "http://127.0.0.1:1/config"
        // The last config of a key stands in while the server cannot be reached.
        initialize()
        assertEquals(listOf("initialized"), recorder.events)
        recorder.events.clear()
        // A key with no earlier successful config has nothing to fall back on, so the I/O failure
        // surfaces as NETWORK_ERROR.
        initialize("other-key")
        assertEquals(CloudXErrorCode.NETWORK_ERROR, recorder.lastError!!.code)
    }

    @Test
    fun minLogLevelTakesKnownNamesOnly() {
        // Names match without regard to case, and an unknown name such as "loud" leaves the level
        // as it was.
        UnityBridge.setMinLogLevel("error")
        idle()
        assertEquals(CloudXLogLevel.ERROR, LogcatHandler.minLevel)
        UnityBridge.setMinLogLevel("loud")
        idle()
        assertEquals(CloudXLogLevel.ERROR, LogcatHandler.minLevel)
        UnityBridge.setMinLogLevel("Info")
        idle()
        assertEquals(CloudXLogLevel.INFO, LogcatHandler.minLevel)
    }

    /**
     * Clears recorded requests first so awaitRequest returns this load's auction, then returns its
     * signals.user block.
     */
    private fun auctionUser(): org.json.JSONObject {
        server.requests.clear()
        UnityBridge.loadInterstitial("interstitial-1", recorder, recorder)
        return awaitRequest("/auction").getJSONObject("signals").getJSONObject("user")
    }

    @Test
    fun targetingReachesTheNextBidRequestUntilCleared() {
        initialize()
        UnityBridge.setHashedUserId("hashed-42")
        UnityBridge.setAppKeyValue("level", "7")
        UnityBridge.setUserKeyValue("tier", "gold")
        val user = auctionUser()
        assertEquals("hashed-42", user.getString("hashedUserId"))
        assertEquals("7", user.getJSONObject("appKeyValues").getString("level"))
        assertEquals("gold", user.getJSONObject("userKeyValues").getString("tier"))

        // clearAllKeyValues also removes the hashed user id, as the checks below show.
        UnityBridge.clearAllKeyValues()
        UnityBridge.destroyInterstitial("interstitial-1")
        val cleared = auctionUser()
        assertFalse(cleared.has("hashedUserId"))
        assertEquals(0, cleared.getJSONObject("appKeyValues").length())
        assertEquals(0, cleared.getJSONObject("userKeyValues").length())
    }

    @Test
    fun privacyIsStoredSentAndPushedToAdapters() {
        // A choice made before initialize is kept and sent with the config request.
        UnityBridge.setDoNotSellState(1)
        idle()
        initialize()
        // The stored choice sits in the config request's top-level privacy block.
        assertTrue(requests("/config").single().getJSONObject("privacy").getBoolean("doNotSell"))
        // State 0 means false and 1 means true.
        UnityBridge.setHasUserConsentState(0)
        idle()
        // A fresh PrivacyService reads the stored values, so the choices outlive the object that
        // wrote them.
        val privacy = PrivacyService(activity)
        assertEquals(true, privacy.doNotSell)
        assertEquals(false, privacy.hasUserConsent)
        assertEquals(true, CloudXAdapterPrivacy.doNotSell)

        server.requests.clear()
        UnityBridge.loadInterstitial("interstitial-1", recorder, recorder)
        val signals = awaitRequest("/auction").getJSONObject("signals")
        assertTrue(signals.getJSONObject("sdk").getJSONObject("privacy").getBoolean("doNotSell"))
        assertEquals("false", signals.getJSONObject("bidderExtras").getJSONObject("Demo").getString("hasUserConsent"))

        // -1 and out-of-range states both unset the choice.
        UnityBridge.setDoNotSellState(2)
        UnityBridge.setHasUserConsentState(-1)
        idle()
        // Both unset choices read back as null, in storage and in the adapter copy.
        assertNull(privacy.doNotSell)
        assertNull(CloudXAdapterPrivacy.hasUserConsent)
    }
}
