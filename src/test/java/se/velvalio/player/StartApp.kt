package se.velvalio.player

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Starts the app under Robolectric as its users start it and keeps it running, so that the web
 * remote on port 8765 can be used from a browser or curl. Not part of the test run:
 * `mvn test -Dtest=StartApp -Dminutes=30` (see README).
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun run() {
        val host = Host()
        host.launch()
        val minutes = System.getProperty("minutes", "30").toLong()
        println("Enkel Player körs i $minutes minuter. Fjärren: http://127.0.0.1:${RemoteServer.port}/?pin=${RemoteServer.pin}")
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
