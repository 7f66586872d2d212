/*
 * Models the auction answer. AuctionResponse holds the auction id, its payloads and the bids;
 * BidContext ties one bid to the ad unit and auction that produced it. jsonToBidResponse is the
 * one place that builds these objects from server JSON.
 */
package io.cloudx.sdk.internal.bid

import io.cloudx.sdk.internal.util.toStringMap
import io.cloudx.sdk.internal.util.str
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.AdType
import org.json.JSONArray
import org.json.JSONObject

internal enum class CreativeType { HTML, VAST }

internal class BidResponse(
    val id: String,
    val price: Double,
    val adNetwork: AdNetwork,
    val networkNameRaw: String,
    val networkPlacement: String?,
    val adm: String,
    val creativeType: CreativeType?,
    val playerConfig: String?,
    val adomain: List<String>,
    val adapterExtras: Map<String, String>,
    val bidPayload: String?,
    val arbiterBidPayload: String?,
)

internal class AuctionResponse(
    val auctionId: String,
    val auctionPayload: String?,
    val arbiterAuctionPayload: String?,
    val bids: List<BidResponse>,
)

/** One bid of an auction, with what the adapter, the trackers and the listeners need of it. */
internal class BidContext(
    val adUnitId: String,
    val adType: AdType,
    val auctionId: String,
    val bid: BidResponse,
    val auctionPayload: String?,
    val arbiterAuctionPayload: String?,
) {
    /**
     * revenue is read live from the bid's price, so it always matches the bid.
     */
    val revenue: Double get() = bid.price
    val bidPayload: String? get() = bid.bidPayload
    val arbiterBidPayload: String? get() = bid.arbiterBidPayload
}

/**
 * Parses an auction answer, highest price first. A CloudX bid without a known creativeType cannot
 * be rendered and is dropped here. Throws JSONException on a malformed answer.
 */
internal fun jsonToBidResponse(json: JSONObject): AuctionResponse {
    // A missing bids array yields an empty list, which BidApi then reports as NO_FILL.
    val bids = json.optJSONArray("bids") ?: JSONArray()
    // Bids are filtered and then sorted by price, descending. Prices 1.0, 3.5 and 2.0 come out as
    // 3.5, 2.0, 1.0. A CloudX bid whose type is "image" is dropped, while a bid from another
    // network is kept even without any type.
    return AuctionResponse(
        auctionId = json.getString("auctionId"),
        auctionPayload = json.str("auctionPayload"),
        arbiterAuctionPayload = json.str("arbiterAuctionPayload"),
        bids = (0 until bids.length()).map { bids.getJSONObject(it) }.map { bid ->
            val network = bid.getString("network")
            // A missing adomain gives an empty list. The !! below is reached only when the length
            // is above zero, so the array exists whenever it runs.
            val adomain = bid.optJSONArray("adomain")
            // creativeType is matched without regard to case, so "vast" becomes VAST and an
            // unknown word becomes null. Missing id, price or network throws JSONException.
            BidResponse(
                id = bid.getString("id"),
                price = bid.getDouble("price"),
                adNetwork = AdNetwork(network),
                networkNameRaw = network,
                networkPlacement = bid.str("networkPlacement"),
                adm = bid.optString("adm"),
                creativeType = bid.str("creativeType")?.let { type -> CreativeType.entries.find { it.name.equals(type, true) } },
                playerConfig = bid.str("playerConfig"),
                adomain = (0 until (adomain?.length() ?: 0)).map { adomain!!.getString(it) },
                adapterExtras = bid.optJSONObject("adapterExtras").toStringMap(),
                bidPayload = bid.str("payload"),
                arbiterBidPayload = bid.str("arbiterPayload"),
            )
        }.filter { it.adNetwork != AdNetwork.CloudX || it.creativeType != null }.sortedByDescending { it.price },
    )
}
