// Stand-in for the CloudX ad server (config, auction, telemetry, ad revenue, arbiter, NEFTA init):
// a small HTTP server on 127.0.0.1 that serves stubs/server/config.json and records every request.
package io.cloudx.stub.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Collections
import java.util.UUID

class AdServerStub(configFile: File = File("stubs/server/config.json")) {
    class Request(val path: String, val body: JSONObject, val authorization: String?)

    private val configText = configFile.readText()
    private val config = JSONObject(configText)
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"
    val configUrl: String get() = "$baseUrl/config"
    val requests: MutableList<Request> = Collections.synchronizedList(mutableListOf())

    /** adUnitId -> the network that bids for it; no entry means CloudX, null means no bid. */
    val bidNetworks: MutableMap<String, String?> = Collections.synchronizedMap(HashMap<String, String?>().apply {
        config.optJSONObject("bidNetworks")?.let { nets -> nets.keys().forEach { put(it, if (nets.isNull(it)) null else nets.getString(it)) } }
    })

    fun start(): AdServerStub {
        server.createContext("/") { handle(it) }
        server.start()
        return this
    }

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val text = exchange.requestBody.bufferedReader().use { it.readText() }
        val body = JSONObject(text.ifBlank { "{}" })
        requests.add(Request(path, body, exchange.requestHeaders.getFirst("Authorization")))
        println("AdServerStub $path $body")
        val (code, answer) = when (path) {
            "/config" -> {
                val key = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
                val keys = config.getJSONArray("appKeys")
                if ((0 until keys.length()).any { keys.getString(it) == key }) 200 to configText.replace("\${base}", baseUrl)
                else 401 to "{}"
            }
            "/auction" -> auction(body.optString("adUnitId"))
            "/arbiter" -> arbiter(body.optJSONArray("bids") ?: JSONArray())
            "/nefta" -> 200 to JSONObject().put("country", body.opt("country")).put("bundle", body.opt("bundle"))
                .put("stateId", UUID.randomUUID().toString()).toString()
            else -> 200 to "{}"
        }
        exchange.responseHeaders.add("Content-Type", "application/json")
        val bytes = answer?.toByteArray()
        exchange.sendResponseHeaders(code, bytes?.size?.toLong() ?: -1)
        bytes?.let { exchange.responseBody.write(it) }
        exchange.close()
    }

    /** One bid for a known ad unit, by the network bidNetworks names for it. */
    private fun auction(adUnitId: String): Pair<Int, String?> {
        val units = config.getJSONArray("adUnits")
        val known = (0 until units.length()).any { units.getJSONObject(it).getString("id") == adUnitId }
        val network = if (bidNetworks.containsKey(adUnitId)) bidNetworks[adUnitId] else "CloudX"
        if (!known || network == null) return 204 to null
        val bidId = UUID.randomUUID().toString()
        val bid = JSONObject()
            .put("id", bidId)
            .put("price", BID_PRICE)
            .put("network", network)
            .put("adm", "Ad for $adUnitId by $network")
            .put("creativeType", "HTML")
            .put("networkPlacement", "$network-$adUnitId")
            .put("adapterExtras", JSONObject().put("adUnitId", adUnitId))
            .put("adomain", JSONArray().put("example.com"))
            .put("payload", "bid:$bidId")
        return 200 to JSONObject()
            .put("auctionId", UUID.randomUUID().toString())
            .put("auctionPayload", "auction:$adUnitId")
            .put("bids", JSONArray().put(bid))
            .toString()
    }

    /** The highest-priced bid wins; a bid without a price counts as 0. */
    private fun arbiter(bids: JSONArray): Pair<Int, String?> {
        val winner = (0 until bids.length()).map { bids.getJSONObject(it) }.maxByOrNull { it.optDouble("price", 0.0) }
            ?: return 204 to null
        val platform = winner.optString("platform")
        return 200 to JSONObject()
            .put("bidId", UUID.randomUUID().toString())
            .put("id", winner.opt("id"))
            .put("platform", platform)
            .put("platformName", winner.optString("networkName").ifEmpty { platform })
            .put("extras", winner.optJSONObject("extras") ?: JSONObject())
            .toString()
    }

    private companion object {
        const val BID_PRICE = 1.25
    }
}
