// Stand-in for the CloudX ad server: serves stubs/server/config.json on 127.0.0.1 and records every request.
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
        config.optJSONObject("bidNetworks")?.let { nets -> nets.keys().forEach { put(it, nets.opt(it) as? String) } }
    })

    fun start(): AdServerStub = apply {
        server.createContext("/") { handle(it) }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) = with(exchange) {
        val path = requestURI.path
        val body = JSONObject(requestBody.bufferedReader().use { it.readText() }.ifBlank { "{}" })
        val auth = requestHeaders.getFirst("Authorization")
        requests.add(Request(path, body, auth))
        println("AdServerStub $path $body")
        val (code, answer) = when (path) {
            "/config" -> {
                val keys = config.getJSONArray("appKeys")
                if ((0 until keys.length()).any { keys.getString(it) == auth?.removePrefix("Bearer ") }) 200 to configText.replace("\${base}", baseUrl)
                else 401 to "{}"
            }
            "/auction" -> auction(body.optString("adUnitId"))
            "/arbiter" -> arbiter(body.optJSONArray("bids") ?: JSONArray())
            "/nefta" -> 200 to JSONObject().put("country", body.opt("country")).put("bundle", body.opt("bundle"))
                .put("stateId", UUID.randomUUID().toString()).toString()
            else -> 200 to "{}"
        }
        responseHeaders.add("Content-Type", "application/json")
        val bytes = answer?.toByteArray()
        sendResponseHeaders(code, bytes?.size?.toLong() ?: -1)
        bytes?.let { responseBody.write(it) }
        close()
    }

    private fun auction(adUnitId: String): Pair<Int, String?> {
        val units = config.getJSONArray("adUnits")
        val network = if (bidNetworks.containsKey(adUnitId)) bidNetworks[adUnitId] else "CloudX"
        if (network == null || (0 until units.length()).none { units.getJSONObject(it).getString("id") == adUnitId }) return 204 to null
        val bidId = UUID.randomUUID().toString()
        val bid = JSONObject().put("id", bidId).put("price", 1.25).put("network", network).put("adm", "Ad for $adUnitId by $network")
            .put("creativeType", "HTML").put("networkPlacement", "$network-$adUnitId").put("adapterExtras", JSONObject().put("adUnitId", adUnitId))
            .put("adomain", JSONArray().put("example.com")).put("payload", "bid:$bidId")
        return 200 to JSONObject().put("auctionId", UUID.randomUUID().toString()).put("auctionPayload", "auction:$adUnitId")
            .put("bids", JSONArray().put(bid)).toString()
    }

    private fun arbiter(bids: JSONArray): Pair<Int, String?> {
        val winner = (0 until bids.length()).map { bids.getJSONObject(it) }.maxByOrNull { it.optDouble("price", 0.0) } ?: return 204 to null
        val platform = winner.optString("platform")
        return 200 to JSONObject().put("bidId", UUID.randomUUID().toString()).put("id", winner.opt("id")).put("platform", platform)
            .put("platformName", winner.optString("networkName").ifEmpty { platform })
            .put("extras", winner.optJSONObject("extras") ?: JSONObject()).toString()
    }
}
