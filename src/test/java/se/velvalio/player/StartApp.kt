package se.velvalio.player

import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import java.net.Inet4Address
import java.net.NetworkInterface
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import se.velvalio.player.stubs.ConnectProxy
import se.velvalio.player.stubs.DohServer
import se.velvalio.player.stubs.HostsServer
import se.velvalio.player.stubs.UpdateServer

/**
 * Starts the app under Robolectric as its users start it and keeps it running, so that the web
 * remote on port 8765 can be used from a browser or curl. Not part of the test run:
 * `mvn test -Dtest=StartApp -Dminutes=30` (see README).
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun run() {
        // The outside servers' stand-ins (stubs/), on loopback. -Ddoh.table=name=ip,... fills the
        // DNS stand-in's table.
        val doh = DohServer(System.getProperty("doh.table", "").split(',').filter { '=' in it }
            .associate { it.substringBefore('=') to it.substringAfter('=') })
        SecureDns.resolvers = listOf(doh.url)
        val update = UpdateServer()
        System.setProperty("enkel.update.server", update.url)
        val tunnel = ConnectProxy()
        // -Dadblock.hosts=name,... are the names of the ad-block list's stand-in.
        val adHosts = HostsServer(System.getProperty("adblock.hosts", "").split(',').filter { it.isNotBlank() })
        System.setProperty("enkel.adblock.list", adHosts.url)
        println("Stand-ins: DNS-over-HTTPS ${doh.url} · update server ${update.url} · Germany's tunnel ${tunnel.address} · ad-block list ${adHosts.url}")
        // The TV's decoders: Robolectric's codec stand-ins
        Codecs.install()
        val host = Host()
        // The TV's network: this machine's first non-loopback IPv4 address, when it has one, so the
        // pairing card shows the web remote's QR and address.
        val ip = NetworkInterface.getNetworkInterfaces().asSequence().flatMap { it.inetAddresses.asSequence() }
            .firstOrNull { it is Inet4Address && !it.isLoopbackAddress }
        if (ip != null) host.app.getSystemService(ConnectivityManager::class.java).let { cm ->
            shadowOf(cm).setLinkProperties(cm.activeNetwork, LinkProperties().apply { addLinkAddress(LinkAddress(ip, 24)) })
        }
        host.launch()
        val minutes = System.getProperty("minutes", "30").toLong()
        println("Enkel Player körs i $minutes minuter. Fjärren: http://${ip?.hostAddress ?: "127.0.0.1"}:${RemoteServer.port}/?pin=${RemoteServer.pin}")
        println("PIN: ${RemoteServer.pin}")
        val end = System.currentTimeMillis() + minutes * 60_000
        var shown: Any? = null
        while (System.currentTimeMillis() < end) {
            Thread.sleep(50)
            host.step(50)
            if (host.top !== shown) { shown = host.top; println("Skärm: ${host.top.javaClass.simpleName} ${host.top.intent?.dataString ?: ""}") }
        }
    }
}
