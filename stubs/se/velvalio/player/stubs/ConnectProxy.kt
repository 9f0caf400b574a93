/*
 * Stand-in for Germany's tunnel server: an HTTP CONNECT proxy on loopback. Each CONNECT host:port
 * is connected and piped both ways; the targets it was asked for are kept in [seen]. Type its
 * address (127.0.0.1:port) into the Germany dialog.
 */
package se.velvalio.player.stubs

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.Collections
import kotlin.concurrent.thread

class ConnectProxy : AutoCloseable {
    private val server = ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))
    val address: String get() = "127.0.0.1:${server.localPort}"
    val seen: MutableList<String> = Collections.synchronizedList(mutableListOf())

    init {
        thread(isDaemon = true, name = "connect-proxy") {
            while (!server.isClosed) {
                val client = try { server.accept() } catch (_: IOException) { break }
                thread(isDaemon = true) { serve(client) }
            }
        }
    }

    private fun serve(client: Socket) = client.use {
        val input = client.getInputStream()
        val head = readHead(input) ?: return
        val parts = head.substringBefore("\r\n").split(" ")
        val out = client.getOutputStream()
        if (parts.size < 3 || parts[0] != "CONNECT") {
            out.write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\n\r\n".toByteArray()); return
        }
        val target = parts[1]
        seen += target
        val upstream = Socket()
        try {
            upstream.connect(InetSocketAddress(target.substringBeforeLast(':').removePrefix("[").removeSuffix("]"),
                target.substringAfterLast(':').toInt()), 5_000)
        } catch (e: Exception) {
            out.write("HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\n\r\n".toByteArray()); return
        }
        upstream.use {
            out.write("HTTP/1.1 200 Connection established\r\n\r\n".toByteArray()); out.flush()
            val back = thread(isDaemon = true) { copy(upstream.getInputStream(), out); try { client.shutdownOutput() } catch (_: IOException) {} }
            copy(input, upstream.getOutputStream())
            try { upstream.shutdownOutput() } catch (_: IOException) {}
            back.join(30_000)
        }
    }

    private fun copy(from: InputStream, to: OutputStream) {
        try { from.copyTo(to, 8192); to.flush() } catch (_: IOException) {}
    }

    private fun readHead(input: InputStream): String? {
        val sb = StringBuilder()
        while (!sb.endsWith("\r\n\r\n")) {
            val b = input.read()
            if (b < 0 || sb.length > 16_384) return null
            sb.append(b.toChar())
        }
        return sb.toString()
    }

    override fun close() = server.close()
}
