/*
 * Counts are kept per adType.name in concurrent maps of AtomicInteger, so callbacks on any thread
 * can count without locks. toJson reads each count once into a new object, together with the
 * milliseconds since the tracker was built. A type appears only after its first event, so a
 * session with no clicks sends "clicks" as an empty object.
 */
package io.cloudx.sdk.internal.tracker

import io.cloudx.sdk.internal.AdType
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/** Counts this session's impressions and clicks per ad type; sent with every bid request. */
internal class SessionMetricsTracker {
    private val startedAt = System.currentTimeMillis()
    private val impressions = ConcurrentHashMap<String, AtomicInteger>()
    private val clicks = ConcurrentHashMap<String, AtomicInteger>()

    fun onImpression(adType: AdType) {
        impressions.getOrPut(adType.name) { AtomicInteger() }.incrementAndGet()
    }

    fun onClick(adType: AdType) {
        clicks.getOrPut(adType.name) { AtomicInteger() }.incrementAndGet()
    }

    fun toJson(): JSONObject = JSONObject()
        .put("durationMs", System.currentTimeMillis() - startedAt)
        .put("impressions", JSONObject(impressions.mapValues { it.value.get() }))
        .put("clicks", JSONObject(clicks.mapValues { it.value.get() }))
}
