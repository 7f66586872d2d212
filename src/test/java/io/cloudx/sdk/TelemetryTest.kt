/*
 * Two tests of telemetry delivery. The first shares one file-backed pending store between two
 * EventTelemetryTracker instances. The tracker aimed at a dead address leaves an event in the
 * file. The tracker aimed at the local server then retries a hand-written file and sends
 * "impression" once per auction id. The second test initializes through UnityBridge and checks
 * that only error logs reach /logs. It then fires the default uncaught-exception handler and
 * re-initializes, expecting the crash at /crash.
 */
package io.cloudx.sdk

import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.store.CXPendingEventStore
import io.cloudx.sdk.internal.telemetry.EventTelemetryApi
import io.cloudx.sdk.internal.telemetry.EventTelemetryEndpoints
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.telemetry.PendingTelemetryEvent
import io.cloudx.sdk.internal.time.TrustedClock
import io.cloudx.sdk.internal.wire.v2.SDKBlockProvider
import io.cloudx.sdk.jni_bridge.UnityBridge
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File

class TelemetryTest : SdkTestBase() {

    private fun tracker(url: String, store: CXPendingEventStore<PendingTelemetryEvent>) = EventTelemetryTracker(
        SDKBlockProvider(activity, null), null, EventTelemetryEndpoints(url, null),
        EventTelemetryApi(activity, "demo-app-key", 1, 1), store, TrustedClock(), setOf("impression"),
    )

    @Test
    fun undeliveredEventsWaitForTheNextRetryAndOncePerAuctionEventsGoOnce() {
        val file = File(activity.filesDir, "pending.jsonl")
        // The store is capped at 1_000, so the 1,000-character body added below, plus its url,
        // cannot fit and add returns false.
        val store = CXPendingEventStore(file, { it.toJsonLine() }, { PendingTelemetryEvent.fromJsonLine(it) }, 1_000)
        // Nothing normally listens on loopback port 1, so the send fails and the event is written
        // to the file that await waits for.
        tracker("http://127.0.0.1:1/event", store).track("click", "a1")
        await { file.exists() }
        // The store drops what would take it past its size.
        assertFalse(store.add(PendingTelemetryEvent("u", "x".repeat(1_000))))

        // What the last session could not send goes out now.
        file.writeText(PendingTelemetryEvent("${server.baseUrl}/event", "{\"event\":\"old\"}").toJsonLine() + "\nbroken\n")
        // The file now holds one valid event aimed at the server, followed by a malformed line.
        // The retry must still deliver the valid event.
        val online = tracker("${server.baseUrl}/event", store)
        online.retryPendingEvents()
        awaitRequest("/event") { it.optString("event") == "old" }
        server.requests.clear()
        // The tracker is given a1 twice and a2 once, so exactly two requests are expected.
        online.track("impression", "a1")
        online.track("impression", "a1")
        online.track("impression", "a2")
        await { requests("/event").size == 2 }
        // Gives a late duplicate for a1 time to arrive before the exact count is checked.
        Thread.sleep(200)
        assertEquals(setOf("a1", "a2"), requests("/event").map { it.getString("auctionId") }.toSet())
        assertEquals(2, requests("/event").size)
    }

    @Test
    fun sdkCrashIsSentOnTheNextStartAndErrorsAreLoggedRemotely() {
        initialize()
        CXLogger.forComponent("Test").w("not sent")
        CXLogger.forComponent("Test").e("sent")
        assertEquals("ERROR", awaitRequest("/logs").getJSONArray("logs").getJSONObject(0).getString("level"))
        // Exactly one request arrives, so the warning produced none.
        assertEquals(1, requests("/logs").size)

        val crash = IllegalStateException("boom")
        // Calls the current default handler directly on the test thread instead of crashing a
        // thread. The next initialize is then expected to send the report.
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), crash)
        UnityBridge.initialize("demo-app-key", null, recorder)
        assertTrue(awaitRequest("/crash").getString("stackTrace").contains("boom"))
    }
}
