/*
 * Runs a loopback HTTP proxy that resolves host names through SecureDns, or uses the Germany
 * tunnel when that is on, instead of the system resolver. start binds the listening socket and
 * runs an accept loop on the shared pool. Where WebView supports proxy override, start also points
 * WebView at the proxy and lets local networks bypass it. Each accepted client goes to handle,
 * which reads the request head with readHead, opens the upstream socket with connect, and then
 * hands both sockets to pipe. CONNECT requests become raw two-way tunnels; plain http requests are
 * rewritten and closed after one response.
 */
package se.velvalio.player

import android.util.Log
import androidx.webkit.ProxyConfig
import androidx.webkit.ProxyController
import androidx.webkit.WebViewFeature
import java.io.BufferedInputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URI
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.Future

/**
 *  Enkel Players egen "Secure DNS" för webbläsaren.
 *
 *  En liten lokal HTTP-proxy på 127.0.0.1 som löser sina värdar med
 *  SecureDns (eller tunnlar via Germany) och kopplar direkt. WebView pekas
 *  mot proxyn med androidx.webkit:s proxystöd där det finns.
 */
object DnsProxy {

    private const val TAG = "DnsProxy"

    /**
     * Stays zero until start has bound the listener, and a nonzero value makes later start calls
     * return at once; if binding fails it stays zero and start can try again.
     */
    @Volatile var port = 0
        private set

    /** Är proxyn inkopplad i WebView */
    @Volatile var active = false
        private set

    /**
     * An unbounded cached pool of daemon threads. One thread runs the accept loop for good, and
     * each client takes one thread in handle plus another while pipe copies client to server.
     */
    private val pool = Executors.newCachedThreadPool { r ->
        Thread(r, "dns-proxy").apply { isDaemon = true }
    }
    /** Alla klientanslutningar som proxyn hanterar just nu */
    private val open = Collections.newSetFromMap(ConcurrentHashMap<Socket, Boolean>())

    /** Stäng alla öppna klientanslutningar. */
    fun closeAll() {
        // Takes a snapshot first because handler threads remove their own sockets in their finally
        // blocks at the same time; closing a socket makes its blocked reads fail, which ends that
        // connection's threads.
        open.toList().forEach { closeQuietly(it) }
        open.clear()
    }

    fun start() {
        if (port != 0) return
        val server = try {
            ServerSocket(0, 64, InetAddress.getByName("127.0.0.1"))
        } catch (e: IOException) {
            Log.w(TAG, "Kunde inte starta", e)
            return
        }
        port = server.localPort
        pool.execute {
            while (true) {
                // A failed accept is skipped and the loop keeps listening.
                val client = try { server.accept() } catch (e: IOException) { continue }
                open += client
                pool.execute {
                    // Fel på en anslutning får aldrig döda lyssnaren
                    try { handle(client) } catch (e: Exception) {
                        closeQuietly(client)
                    } finally {
                        open -= client
                    }
                }
            }
        }

        // Without PROXY_OVERRIDE the listener still runs but WebView is never pointed at it, so
        // active stays false.
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.PROXY_OVERRIDE)) {
            Log.i(TAG, "WebView saknar proxystöd, säker DNS bara i spelaren")
            return
        }
        val config = ProxyConfig.Builder()
            .addProxyRule("127.0.0.1:$port")
            // Enkla namn (utan punkt) och lokala nät går direkt
            .bypassSimpleHostnames()
            .addBypassRule("localhost")
            .addBypassRule("*.local")
            .addBypassRule("127.0.0.0/8")
            .addBypassRule("10.0.0.0/8")
            .addBypassRule("172.16.0.0/12")
            .addBypassRule("192.168.0.0/16")
            .addBypassRule("169.254.0.0/16")
            .addBypassRule("[::1]")
            .build()
        try {
            // The executor runs the completion callback directly on whichever thread invokes it,
            // so active only becomes true after WebView has applied the override.
            ProxyController.getInstance()
                .setProxyOverride(config, { it.run() }) {
                    active = true
                    Log.i(TAG, "Webbläsaren går via säker DNS (port $port)")
                }
        } catch (e: Exception) {
            Log.w(TAG, "Kunde inte ställa in proxyn", e)
        }
    }

    private fun handle(client: Socket) {
        // The 30-second timeout covers only reading the request head; pipe clears it once both
        // ends are connected.
        client.soTimeout = 30_000
        val input = BufferedInputStream(client.getInputStream())

        val head = readHead(input) ?: return closeQuietly(client)
        val lines = head.split("\r\n")
        val parts = lines.first().split(" ")
        if (parts.size < 3) return closeQuietly(client)
        val method = parts[0]
        val target = parts[1]
        val version = parts[2]

        // CONNECT (HTTPS, WebSockets) skickas vidare som rå byteström
        if (method.equals("CONNECT", ignoreCase = true)) {
            // Splitting at the last colon keeps IPv6 literals intact: "[::1]:8443" gives host
            // "::1" and port 8443. A target with no colon, such as "example.com", yields the whole
            // string as host, and the port falls back to 443.
            val host = target.substringBeforeLast(':').removePrefix("[").removeSuffix("]")
            val port = target.substringAfterLast(':').toIntOrNull() ?: 443
            val upstream = connect(host, port)
                ?: return fail(client, host)
            client.getOutputStream().run {
                write("HTTP/1.1 200 Connection established\r\n\r\n".toByteArray())
                flush()
            }
            pipe(client, input, upstream)
            return
        }

        // Klartext-HTTP vidarebefordras med Connection: close
        val uri = runCatching { URI(target) }.getOrNull()
        val host = uri?.host
        // Only absolute http URIs are forwarded; anything else gets a 502 that names no host.
        if (uri == null || host == null || uri.scheme?.lowercase() != "http") {
            return fail(client, null)
        }
        val port = if (uri.port > 0) uri.port else 80
        val path = (uri.rawPath.takeIf { !it.isNullOrEmpty() } ?: "/") +
            (uri.rawQuery?.let { "?$it" } ?: "")
        val upstream = connect(host, port)
            ?: return fail(client, host)

        val req = StringBuilder("$method $path $version\r\n")
        // Copies the remaining headers verbatim except the connection-management ones, which a
        // single Connection: close replaces, so the server ends the stream after one response and
        // pipe can finish.
        lines.drop(1).filter { it.isNotEmpty() }.forEach {
            val name = it.substringBefore(':').trim().lowercase()
            if (name != "proxy-connection" && name != "connection" && name != "keep-alive") {
                req.append(it).append("\r\n")
            }
        }
        req.append("Connection: close\r\n\r\n")
        upstream.getOutputStream().run {
            // ISO-8859-1 turns each char back into exactly one byte, which matches readHead, where
            // each byte became one char.
            write(req.toString().toByteArray(Charsets.ISO_8859_1))
            flush()
        }
        pipe(client, input, upstream, closeAfterResponse = true)
    }

    /**
     * Koppla upp mot värden: via Germany-tunneln om den är på, annars
     * mot adresserna som SecureDns ger.
     */
    private fun connect(host: String, port: Int): Socket? {
        // With the tunnel on there is no fallback to SecureDns; a tunnel failure returns null and
        // the client gets a 502.
        if (Germany.on) {
            try {
                return Germany.tunnel(host, port)
            } catch (e: Exception) {
                Log.i(TAG, "$host via Tyskland: $e")
            }
            return null
        }
        val addresses = try {
            SecureDns.lookup(host)
        } catch (e: Exception) {
            Log.i(TAG, "$host: $e")
            return null
        }

        // Tries the resolved addresses in order with a 10-second connect timeout and returns the
        // first that connects; soTimeout 0 lets long-idle tunnels stay open.
        for (addr in addresses) {
            val socket = Socket()
            try {
                socket.connect(InetSocketAddress(addr, port), 10_000)
                socket.soTimeout = 0
                return socket
            } catch (e: IOException) {
                Log.i(TAG, "$host $addr:$port: $e")
                closeQuietly(socket)
            }
        }
        return null
    }

    private fun fail(client: Socket, host: String?) {
        try {
            val msg = "Enkel Player: kunde inte nå" +
                (host?.let { " $it" } ?: " sajten")
            // Content-Length counts UTF-8 bytes, so "å" counts as two; the header and the body are
            // encoded the same way, so the length matches what is sent.
            client.getOutputStream().write(
                ("HTTP/1.1 502 Bad Gateway\r\n" +
                    "Content-Type: text/plain; charset=utf-8\r\n" +
                    "Content-Length: ${msg.toByteArray().size}\r\n" +
                    "Connection: close\r\n\r\n$msg").toByteArray()
            )
        } catch (e: IOException) {}
        closeQuietly(client)
    }

    /** Kopiera åt båda hållen tills servern är klar, stäng sedan båda ändarna. */
    private fun pipe(
        client: Socket, clientIn: InputStream, upstream: Socket,
        closeAfterResponse: Boolean = false
    ) {
        client.soTimeout = 0
        // Klient → server på en egen tråd
        val future: Future<*> = pool.submit {
            try {
                copy(clientIn, upstream.getOutputStream())
                // For a raw tunnel, this half-close passes the client's end of stream on to the
                // server while the server's reply can still arrive.
                if (!closeAfterResponse) {
                    try { upstream.shutdownOutput() } catch (e: IOException) {}
                }
            } catch (e: Throwable) {
                // anslutningen är redan stängd
            }
        }
        if (closeAfterResponse) {
            // HTTP-svaret får sina anslutningshuvuden ersatta med Connection: close
            val r = BufferedInputStream(upstream.getInputStream())
            copyResponse(r, client.getOutputStream())
        } else {
            // Rå byteström, t.ex. för CONNECT
            val u = upstream.getInputStream()
            copy(u, client.getOutputStream())
        }
        // Once the server-to-client copy ends, closing both sockets makes the client-to-server
        // copy fail out of its blocked read; cancelling the future also interrupts it.
        closeQuietly(upstream); closeQuietly(client)
        future.cancel(true)
    }

    /** Skicka vidare ett HTTP-svar utan anslutningshuvuden, med Connection: close. */
    private fun copyResponse(from: InputStream, to: OutputStream) {
        val head = readHead(from) ?: return
        val lines = head.split("\r\n").filter { it.isNotEmpty() }
        val sb = StringBuilder()
        lines.forEachIndexed { i, line ->
            if (i == 0) { sb.append(line).append("\r\n"); return@forEachIndexed }
            val name = line.substringBefore(':').trim().lowercase()
            if (name == "connection" || name == "keep-alive" ||
                name == "proxy-connection") return@forEachIndexed
            sb.append(line).append("\r\n")
        }
        sb.append("Connection: close\r\n\r\n")
        try {
            to.write(sb.toString().toByteArray(Charsets.ISO_8859_1))
            to.flush()
            copy(from, to)
        } catch (e: IOException) {}
    }

    private fun copy(from: InputStream, to: OutputStream) {
        val buf = ByteArray(32768)
        try {
            while (true) {
                val n = from.read(buf)
                if (n < 0) break
                to.write(buf, 0, n)
                // Skicka direkt när inget mer väntar i bufferten
                if (from.available() == 0) to.flush()
            }
            to.flush()
        } catch (e: IOException) {  // stängd anslutning = strömmen är klar
        }
    }

    /**
     * Läs HTTP-huvudet fram till den tomma raden (CRLF CRLF), högst 64 KiB.
     * Ger null vid strömslut, fel eller för långt huvud.
     */
    internal fun readHead(input: InputStream): String? {
        var bytes = 0
        val sb = StringBuilder()
        while (sb.length < 65536) {
            val b = try { input.read() } catch (e: IOException) { return null }
            if (b < 0) return null
            sb.append(b.toChar())
            // Keeps only the last four bytes read, because older bytes shift out of the Int. After
            // "\r\n\r\n" it equals 0x0D0A0D0A, and the head is returned without those four
            // characters. A head with no blank line within 65536 chars returns null.
            bytes = (bytes shl 8) or b
            if (bytes == 0x0D0A0D0A) return sb.substring(0, sb.length - 4)
        }
        return null
    }

    private fun closeQuietly(s: Socket) {
        try { s.close() } catch (e: IOException) {}
    }
}
