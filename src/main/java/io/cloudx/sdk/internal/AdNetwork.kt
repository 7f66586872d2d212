/*
 * Wraps a network's name so that it prints as that name; CloudX is the SDK's own network.
 */
package io.cloudx.sdk.internal

/**
 * A bidder network by the name the config and the auction use for it.
 */
internal data class AdNetwork(val networkName: String) {
    override fun toString() = networkName

    companion object {
        val CloudX = AdNetwork("CloudX")
    }
}
