/*
 * Stand-in for the public DNS-over-HTTPS resolvers that SecureDns and DnsCheck ask (their JSON
 * API, GET ?name=..&type=A). It answers type-A questions from a table that the run fills: Status 0
 * with the A record, Status 3 for a name it does not know. Loopback only; point the app at it with
 * the setting enkel.doh.resolvers=[url].
 */
package se.velvalio.player.stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONArray
import org.json.JSONObject

class DohServer(private val table: Map<String, String>, private val ttl: Int = 300) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    /** How many questions it has answered. */
    val queries = AtomicInteger()

    /** The resolver address in the form SecureDns takes (the name is appended). */
    val url: String get() = "http://127.0.0.1:${server.address.port}/resolve?type=A&name="

    init {
        server.createContext("/resolve") { ex ->
            queries.incrementAndGet()
            val query = ex.requestURI.rawQuery.orEmpty().split('&').associate {
                URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
            }
            val name = query["name"].orEmpty().trimEnd('.').lowercase()
            val ip = if (query["type"] == "A" || query["type"] == "1") table[name] else null
            val answer = if (ip == null) JSONObject().put("Status", 3)
            else JSONObject().put("Status", 0).put("Answer", JSONArray().put(
                JSONObject().put("name", "$name.").put("type", 1).put("TTL", ttl).put("data", ip)))
            val body = answer.toString().toByteArray()
            ex.responseHeaders.add("Content-Type", "application/dns-json")
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        server.start()
    }

    override fun close() = server.stop(0)
}
