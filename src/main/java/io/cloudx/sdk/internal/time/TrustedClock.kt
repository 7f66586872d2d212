/*
 * Until sync gets a positive server time, now() is plain device time; each later sync overwrites
 * the single volatile offset.
 */
package io.cloudx.sdk.internal.time

/**
 * The device clock corrected by the offset to the server's clock, taken from the last server
 * response's Date header.
 */
internal class TrustedClock {
    @Volatile
    private var offsetMs = 0L

    fun sync(serverTimeMs: Long) {
        if (serverTimeMs > 0) offsetMs = serverTimeMs - System.currentTimeMillis()
    }

    fun now(): Long = System.currentTimeMillis() + offsetMs
}
