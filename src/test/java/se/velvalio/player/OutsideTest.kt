/*
 * Robolectric tests of the app's outward network paths, run against servers on loopback. They
 * cover the tunnel switched on by a code word, secure DNS behind the app's DnsProxy, the thumbnail
 * cache and the remote's /thumb endpoint, and the updater's checks on what it downloads. Pages and
 * proxyExchange are the shared tools. Pages serves fixed bodies and counts hits per path, so a
 * test can prove that a cache spared a second fetch. proxyExchange speaks raw HTTP to DnsProxy.
 * Each test class builds its own Host and closes it after every test, while UpdateTest keeps one
 * UpdateServer for the whole class.
 */
package se.velvalio.player

import android.app.AlertDialog
import android.content.Intent
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.net.UnknownHostException
import java.util.concurrent.atomic.AtomicInteger
import javax.imageio.ImageIO
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import se.velvalio.player.stubs.ConnectProxy
import se.velvalio.player.stubs.DohServer
import se.velvalio.player.stubs.UpdateServer

/** A page server on loopback that counts its hits per path. */
class Pages(private val bodies: Map<String, ByteArray>) : AutoCloseable {
    /**
     * Port 0 lets the system pick a free port, which port reads back, so parallel servers never
     * clash.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    /**
     * A counter is created on a path's first request, so a path never asked for has no entry and
     * hits[path]!! throws instead of reading zero.
     */
    val hits = mutableMapOf<String, AtomicInteger>()
    val port get() = server.address.port
    fun url(path: String) = "http://127.0.0.1:$port$path"
    init {
        server.createContext("/") { ex ->
            hits.getOrPut(ex.requestURI.path) { AtomicInteger() }.incrementAndGet()
            val body = bodies[ex.requestURI.path]
            // A known path sends its exact length so the client reads the body to the end; an
            // unknown one gets 404 with length -1, meaning no body at all.
            ex.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            body?.let { ex.responseBody.write(it) }
            // Closing the exchange ends the response; the client would otherwise wait for more.
            ex.close()
        }
        server.start()
    }
    /**
     * Stops at once, without a grace delay for exchanges still open.
     */
    override fun close() = server.stop(0)
}

/** Sends [request] on a raw connection to the app's DnsProxy and returns all it answers. */
fun proxyExchange(vararg request: String): String = Socket("127.0.0.1", DnsProxy.port).use { s ->
    s.soTimeout = 10_000
    val out = s.getOutputStream()
    val input = s.getInputStream()
    val answer = StringBuilder()
    for (part in request) {
        out.write(part.toByteArray()); out.flush()
        // After a CONNECT the proxy first answers with its own header block. Reading byte by byte
        // up to the blank line keeps that reply in the answer and makes sure the tunnel is open
        // before the next part is written.
        if (part.startsWith("CONNECT")) {
            while (!answer.endsWith("\r\n\r\n")) answer.append(input.read().toChar())
        }
    }
    // readBytes reads until the proxy closes the socket, which is why the requests ask for
    // Connection: close. ISO-8859-1 maps each byte to one char, so nothing is lost in the text.
    answer.append(input.readBytes().toString(Charsets.ISO_8859_1)).toString()
}

/**
 * Each test gets a fresh Host, closed in close after it.
 */
@RunWith(RobolectricTestRunner::class)
class OutsideTest {
    private val host = Host()

    @After
    fun close() = host.close()

    @Test
    fun germanyCodeOpensDialogAndRoutesThroughTheTunnel() {
        // The test expects tunnel.seen to gain one "host:port" entry per connection routed through
        // the tunnel, which is how routing is counted below.
        ConnectProxy().use { tunnel -> Pages(mapOf("/" to "hej".toByteArray())).use { pages ->
            val home = host.launch()
            // Typing the code word and pressing play empties the field instead of playing.
            home.findViewById<EditText>(R.id.url).setText("Tyskland")
            home.findViewById<Button>(R.id.play).performClick(); host.step()
            assertEquals("", home.findViewById<EditText>(R.id.url).text.toString())
            // A bare host without a port is refused with a toast, and the tunnel stays off.
            RemoteHub.dispatch(JSONObject().put("action", "set_text").put("text", "127.0.0.1").put("submit", true)); host.step()
            assertEquals("Skriv adressen som värd:port", ShadowToast.getTextOfLatestToast())
            assertFalse(Germany.on)
            // The same flow through the remote, with the code word in lower case, then the full
            // host:port address and enter, turns the tunnel on.
            RemoteHub.dispatch(JSONObject().put("action", "open_player").put("url", "tyskland")); host.step()
            RemoteHub.dispatch(JSONObject().put("action", "set_text").put("text", tunnel.address)); host.step()
            RemoteHub.dispatch(JSONObject().put("action", "enter")); host.step()
            assertTrue(Germany.on)

            // With the tunnel on, a plain GET through Net.client reaches the page by way of the
            // tunnel, which records exactly that page's host:port.
            val get = Request.Builder().url(pages.url("/")).build()
            assertEquals("hej", Net.client.newCall(get).execute().use { it.body!!.string() })
            assertEquals(listOf("127.0.0.1:${pages.port}"), tunnel.seen.toList())
            // A CONNECT sent to DnsProxy goes through the tunnel too, so seen grows from 1 to 2.
            assertTrue(proxyExchange("CONNECT 127.0.0.1:${pages.port} HTTP/1.1\r\n\r\n",
                "GET / HTTP/1.1\r\nHost: x\r\nConnection: close\r\n\r\n").endsWith("hej"))
            assertEquals(2, tunnel.seen.size)
            // After a round trip through the screensaver, the home screen's version line ends with
            // the " · DE" mark.
            home.startActivity(Intent(home, ScreensaverActivity::class.java)); host.step()
            host.top.finish(); host.step()
            assertTrue(home.findViewById<TextView>(R.id.version).text.endsWith(" · DE"))

            // Using the code word while the tunnel is on opens a dialog. A downward cursor move of
            // 60 lands focus on its positive button, and the negative button switches the tunnel
            // off.
            home.findViewById<EditText>(R.id.url).setText("tyskland")
            home.findViewById<Button>(R.id.browse).performClick(); host.step()
            RemoteHub.dispatch(JSONObject().put("action", "cursor_move").put("dx", 0).put("dy", 60)); host.step()
            assertTrue(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).isFocused)
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); host.step()
            assertFalse(Germany.on)
            // The page still loads, but seen stays at 2, so the request went direct.
            assertEquals("hej", Net.client.newCall(get).execute().use { it.body!!.string() })
            assertEquals(2, tunnel.seen.size)
        } }
    }

    @Test
    fun secureDnsResolvesForTheProxyCachesAndTellsWhenTheTvDnsFails() {
        DohServer(mapOf("page.test" to "127.0.0.1")).use { doh -> Pages(mapOf("/" to "sidan".toByteArray())).use { pages ->
            SecureDns.resolvers = listOf(doh.url)
            host.launch()
            // Both a proxied GET and a CONNECT name page.test, yet only one DoH query is made, so
            // the second lookup came from a cache.
            assertTrue(proxyExchange("GET http://page.test:${pages.port}/ HTTP/1.1\r\nHost: page.test\r\n\r\n").endsWith("sidan"))
            assertTrue(proxyExchange("CONNECT page.test:${pages.port} HTTP/1.1\r\n\r\n",
                "GET / HTTP/1.1\r\nHost: page.test\r\nConnection: close\r\n\r\n").endsWith("sidan"))
            assertEquals(1, doh.queries.get())
            // A name the resolver has no address for makes the proxy answer 502.
            assertTrue(proxyExchange("GET http://nowhere.test/ HTTP/1.1\r\n\r\n").startsWith("HTTP/1.1 502"))
            // The resolver answered here, and the test expects no tip for the missing name.
            // Compare the unreachable resolver below, where a tip is needed.
            assertFalse(SecureDns.needsTip("nowhere.test"))

            var result: DnsCheck.Result? = null
            DnsCheck.check("page.test") { result = it }
            host.until { result != null }
            assertEquals(DnsCheck.Result.TV_DNS_FAILS, result)

            // Nothing is expected to listen on loopback port 1, so every lookup through this
            // resolver fails to connect.
            SecureDns.resolvers = listOf("http://127.0.0.1:1/resolve?type=A&name=")
            try { SecureDns.lookup("gone.test"); fail() } catch (_: UnknownHostException) {}
            assertTrue(SecureDns.needsTip("gone.test"))
            // With true as the second argument, r is read right after check returns without
            // stepping the looper, so the answer must come back synchronously. It must be
            // TV_DNS_FAILS exactly when needsTip holds.
            assertEquals(DnsCheck.Result.TV_DNS_FAILS.takeIf { SecureDns.needsTip("gone.test") }, run {
                var r: DnsCheck.Result? = null; DnsCheck.check("gone.test", true) { r = it }; r })
        } }
    }

    @Test
    fun thumbnailsAreCachedFailuresWaitAndTheRemoteServesThem() {
        // A real 16×12 PNG is built in memory, so the decoded bitmap's width can be checked.
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(16, 12, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
        Pages(mapOf("/a.png" to png, "/b.png" to png)).use { pages ->
            host.launch()
            var got: android.graphics.Bitmap? = null
            Thumbs.load(pages.url("/a.png"), "https://sport.example/") { got = it }
            host.until { got != null }
            assertEquals(16, got!!.width)
            got = null
            // The second load calls back without any looper step, and the server still has only
            // one hit, so the bitmap came from the cache.
            Thumbs.load(pages.url("/a.png"), "https://sport.example/") { got = it }
            assertNotNull(got)
            assertEquals(1, pages.hits["/a.png"]!!.get())

            // A failed fetch gives null. Asking again right away does not refetch (hits stays 1),
            // so a failure is held back for a while.
            assertNull(Thumbs.get(pages.url("/none.png"), "https://sport.example/"))
            assertNull(Thumbs.get(pages.url("/none.png"), "https://sport.example/"))
            assertEquals(1, pages.hits["/none.png"]!!.get())

            // /thumb is expected to serve an image only when a saved watch lists it, so a watch
            // whose single hit has b.png as its img is written to prefs first.
            host.app.getSharedPreferences("prefs", 0).edit().putString("watches", JSONArray().put(JSONObject()
                .put("id", "w").put("page", "https://sport.example/").put("tag", "aik").put("hits", JSONArray().put(JSONObject()
                    .put("key", "k").put("title", "AIK").put("urls", JSONArray().put("https://sport.example/aik"))
                    .put("img", pages.url("/b.png"))))).toString()).commit()
            // pin = null drops the X-Pin header, so the pin travels only in the query string.
            val (code, _) = host.call("GET", "/thumb?pin=${RemoteServer.pin}&u=" + java.net.URLEncoder.encode(pages.url("/b.png"), "UTF-8"), pin = null)
            assertEquals(200, code)
            // A u that no watch lists answers 404.
            assertEquals(404, host.call("GET", "/thumb?pin=${RemoteServer.pin}&u=x", pin = null).first)
        }
    }
}

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    companion object {
        /**
         * A single update server serves the whole class and is stopped in stop after the last
         * test.
         */
        private val server = UpdateServer()

        // Before AppUpdater is first used: the setting points it at the stand-in.
        @JvmStatic @BeforeClass
        fun serve() { System.setProperty("enkel.update.server", server.url) }

        @JvmStatic @AfterClass
        fun stop() = server.close()
    }

    private val host = Host()

    /**
     * Two tests swap in an APK of their own, so each test ends by putting the stub APK back.
     */
    @After
    fun close() { server.apk = java.io.File("target/stubs/update.apk"); host.close() }

    /** The toast that a download of [url] ends with. */
    private fun download(url: String): String {
        // The download first shows a progress toast; waiting until the latest toast is a different
        // one yields the final verdict.
        AppUpdater.downloadAndInstall(host.top, url)
        host.until { ShadowToast.getTextOfLatestToast() != "Laddar ner uppdateringen…" }
        return ShadowToast.getTextOfLatestToast()
    }

    /** This app as an APK (aapt, from the manifest), with [flags] for aapt. */
    private fun apk(vararg flags: String): java.io.File {
        // aapt packages only the manifest and resources into a fresh temp file. It needs aapt on
        // the PATH and framework-res at that path, and any nonzero exit fails the test.
        val out = java.io.File.createTempFile("app", ".apk")
        val aapt = ProcessBuilder(listOf("aapt", "package", "-f", "-M", "src/main/AndroidManifest.xml", "-S", "src/main/res",
            "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", out.path) + flags).inheritIO().start()
        assertEquals(0, aapt.waitFor())
        return out
    }

    @Test
    fun versionCheckShowsBannerAndUpdateInstallsOnlyFromTheServer() {
        // An APK on a path shaped like the update server's, but on another server, is refused
        // because of its address.
        Pages(mapOf("/enkelplayer/x.apk" to "apk".toByteArray())).use { other ->
            val home = host.launch()
            // The version check runs in the background, so the test waits for the banner to be
            // filled in.
            host.until { home.findViewById<TextView>(R.id.update_text).text.isNotEmpty() }
            assertEquals("Version 1.1 finns att hämta", home.findViewById<TextView>(R.id.update_text).text.toString())

            home.findViewById<Button>(R.id.update_button).performClick()
            val installer = host.app.packageManager.packageInstaller
            // Pressing update must create exactly one install session.
            host.until { installer.allSessions.isNotEmpty() }
            assertEquals(1, installer.allSessions.size)
            // The host answers the committed session through InstallResultReceiver.
            host.until { ShadowToast.getTextOfLatestToast() != "Laddar ner uppdateringen…" }

            assertEquals("Kunde inte ladda ner uppdateringen (fel adress)", download(other.url("/enkelplayer/x.apk")))
        }
    }

    // Robolectric reads an APK's package once per path and test, and the app downloads to one path.
    @Test
    fun anApkOfAnotherPackageIsRefused() {
        host.launch()
        // A renamed package makes the APK belong to another app, so it is refused.
        server.apk = apk("--rename-manifest-package", "se.velvalio.other")
        assertEquals("Filen är inte Enkel Player", download(AppUpdater.APK_URL))
    }

    @Test
    fun theSameVersionIsRefused() {
        host.launch()
        // An APK built from the same manifest carries the installed version, so the download is
        // refused with that version in the message.
        server.apk = apk()
        assertEquals("Du har redan senaste versionen (1.0)", download(AppUpdater.APK_URL))
    }
}
