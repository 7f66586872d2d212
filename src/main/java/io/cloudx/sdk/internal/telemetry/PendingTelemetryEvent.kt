/*
 * Converts a failed telemetry request to and from one line of the pending event store.
 */
package io.cloudx.sdk.internal.telemetry

import org.json.JSONException
import org.json.JSONObject

/** A telemetry request that could not be sent, kept for the next session. */
internal class PendingTelemetryEvent(val url: String, val body: String) {
    /**
     * JSONObject.toString adds no line breaks and escapes the ones inside body, so each event
     * stays on one line.
     */
    fun toJsonLine(): String = JSONObject().put("url", url).put("body", body).toString()

    companion object {
        /** A line that is not a stored event gives null. */
        fun fromJsonLine(line: String): PendingTelemetryEvent? = try {
            // getString throws JSONException for a missing key, so a line without url or body also
            // gives null.
            JSONObject(line).let { PendingTelemetryEvent(it.getString("url"), it.getString("body")) }
        } catch (e: JSONException) {
            null
        }
    }
}
