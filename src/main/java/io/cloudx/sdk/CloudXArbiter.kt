/*
 * Public types for the arbiter call: a configuration built from bids offered by each mediation
 * platform, the result interface the listener receives, and ArbiterNoneResult for calls that do
 * not run. CloudX.arbiter hands the configuration to the arbiter service when there is one.
 */
package io.cloudx.sdk

/**
 * NONE is the platform of ArbiterNoneResult.
 */
enum class CloudXArbiterPlatform { ADMOB, APPLOVIN, LEVELPLAY, CLOUDX, NONE }

/**
 * A mediation platform's bid offered to the arbiter; extras travel with it unchanged.
 */
open class CloudXArbiterBid(val platform: CloudXArbiterPlatform, val extras: Map<String, String> = emptyMap())

interface CloudXArbiterResult {
    val bidId: String?
    val id: String
    val platform: CloudXArbiterPlatform
    val platformName: String
    val extras: Map<String, String>
}

class CloudXArbiterConfiguration private constructor(val bids: List<CloudXArbiterBid>) {

    /**
     * The constructor is internal, so apps get a Builder only through builder().
     */
    class Builder internal constructor(private val bids: List<CloudXArbiterBid>) {
        fun build() = CloudXArbiterConfiguration(bids)
    }

    companion object {
        @JvmStatic
        fun builder(bids: List<CloudXArbiterBid>) = Builder(bids)
    }
}

/** The result for an arbiter call that was not run or failed. */
internal object ArbiterNoneResult : CloudXArbiterResult {
    override val bidId: String? = null
    override val id: String = ""
    override val platform: CloudXArbiterPlatform = CloudXArbiterPlatform.NONE
    override val platformName: String = CloudXArbiterPlatform.NONE.name
    override val extras: Map<String, String> = emptyMap()
}
