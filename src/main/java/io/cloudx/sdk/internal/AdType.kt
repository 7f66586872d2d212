/*
 * Closed set of ad formats. Banner and MREC share the AdView branch so view code can take either,
 * and every type prints as its name.
 */
package io.cloudx.sdk.internal

internal sealed class AdType(val name: String) {
    object AppOpen : AdType("AppOpen")
    object Interstitial : AdType("Interstitial")
    object Rewarded : AdType("Rewarded")
    object Native : AdType("Native")
    sealed class AdView(name: String) : AdType(name) {
        object Banner : AdView("Banner")
        object MREC : AdView("MREC")
    }

    override fun toString() = name
}
