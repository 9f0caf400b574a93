package se.velvalio.player

import java.io.IOException
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.SocketAddress
import java.net.URI
import java.util.concurrent.TimeUnit

import okhttp3.Dns
import okhttp3.OkHttpClient

/** The app's single HTTP client: routed through the local `DnsProxy` while Germany mode is on,
 *  resolving names via `SecureDns`. Built lazily on first use. */
object Net {
    private val germany: ProxySelector = object : ProxySelector() {
        override fun select(uri: URI): List<Proxy> =
            if (Germany.on && DnsProxy.port != 0)
                // Port 0 means the proxy is not running, so connections go direct. select is asked
                // per connection, so toggling Germany mode needs no new client.
                listOf(Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", DnsProxy.port)))
            else listOf(Proxy.NO_PROXY)
        // Failures are not recorded; the next select gives the same answer.
        override fun connectFailed(uri: URI, sa: SocketAddress, ioe: IOException) {}
    }

    val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .proxySelector(germany)
            .dns(SecureDns)
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(8, TimeUnit.SECONDS)
            .build()
    }
}
