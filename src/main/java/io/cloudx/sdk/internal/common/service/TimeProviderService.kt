/*
 * Returns wall-clock milliseconds since the epoch, from an object that callers hold.
 */
package io.cloudx.sdk.internal.common.service

internal class TimeProviderService {
    fun currentTime(): Long = System.currentTimeMillis()
}
