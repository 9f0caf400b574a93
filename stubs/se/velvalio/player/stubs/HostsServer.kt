/*
 * Stand-in for the ad-block hosts list that AdBlocker downloads: serves a hosts file of the names
 * it is given, one "0.0.0.0 name" line each, at /hosts. Loopback only; point the app at it with
 * the setting enkel.adblock.list=[url].
 */
package se.velvalio.player.stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress

class HostsServer(private val names: List<String>) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url: String get() = "http://127.0.0.1:${server.address.port}/hosts"

    init {
        server.createContext("/hosts") { ex ->
            val body = names.joinToString("") { "0.0.0.0 $it\n" }.toByteArray()
            ex.responseHeaders.add("Content-Type", "text/plain")
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        server.start()
    }

    override fun close() = server.stop(0)
}
