/*
 * Defines the format-neutral events that fullscreen wrappers emit and that managers turn into
 * listener calls.
 */
package io.cloudx.sdk.internal.ads.fullscreen

import io.cloudx.sdk.CloudXError

/** What a shown fullscreen ad reports, whatever its format. */
internal sealed class FullscreenAdEvent {
    object Show : FullscreenAdEvent()
    object Impression : FullscreenAdEvent()
    object Click : FullscreenAdEvent()
    object Reward : FullscreenAdEvent()
    object Hide : FullscreenAdEvent()
    /**
     * Carries the adapter's error on to onAdDisplayFailed.
     */
    class Error(val error: CloudXError) : FullscreenAdEvent()
}
