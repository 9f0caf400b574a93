/*
 * Tests of the TV's remote HTTP server, made with real connections on loopback. Host.call is the
 * shared helper: a worker thread makes the request while the test thread keeps stepping the looper
 * until the answer is in. RemotePageTest covers service discovery, the pin in the query against
 * the X-Pin header, long-polled events and the lockout after wrong codes. RemoteApiTest drives
 * commands and the favorites, watches and archives endpoints, with RecordingWebView as the WebView
 * shadow so the browser's script can be answered.
 */
package se.velvalio.player

import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Build
import android.widget.EditText
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** A phone's request to the TV's remote server, answered while the host runs the main looper. */
fun Host.call(method: String, path: String, body: String? = null, pin: String? = RemoteServer.pin): Pair<Int, String> {
    // Each call gets its own single-thread pool, shut down once the answer is in.
    val pool = Executors.newSingleThreadExecutor()
    val answer = pool.submit<Pair<Int, String>> {
        val conn = URL("http://127.0.0.1:${RemoteServer.port}$path").openConnection() as HttpURLConnection
        conn.requestMethod = method
        // A 30 s read timeout makes a request the server never answers fail instead of hanging the
        // test.
        conn.readTimeout = 30_000
        // pin = null sends no X-Pin header, for checking a pin given in the query or a refusal
        // with 401.
        pin?.let { conn.setRequestProperty("X-Pin", it) }
        if (body != null) { conn.doOutput = true; conn.outputStream.use { it.write(body.toByteArray()) } }
        val code = conn.responseCode
        // For codes of 400 and above, HttpURLConnection's inputStream throws, so the body is read
        // from errorStream.
        code to ((if (code < 400) conn.inputStream else conn.errorStream).use { it.readBytes() }.toString(Charsets.UTF_8))
    }
    while (!answer.isDone) { step(); Thread.sleep(5) }
    // One more step after the answer lets work the request queued on the looper, such as a toast,
    // run before the caller asserts.
    step()
    pool.shutdown()
    // get rethrows anything the worker threw, wrapped in an ExecutionException.
    return answer.get()
}

@RunWith(RobolectricTestRunner::class)
class RemotePageTest {
    private val host = Host()

    @After
    fun close() = host.close()

    @Test
    fun pageWithPinCountsAsScanAndApiNeedsThePin() {
        host.launch()
        // The registration listener is looked up by a service info with the model-based name and
        // SERVICE_TYPE, so registration under exactly those is required.
        val nsd = shadowOf(host.app.getSystemService(NsdManager::class.java))
        assertNotNull(nsd.getRegistrationListener(NsdServiceInfo().apply {
            serviceName = "Enkel Player (${Build.MODEL})"; serviceType = RemoteServer.SERVICE_TYPE }))
        // The pin in the query alone is enough for the page, and this counts as the phone
        // connecting.
        val (code, html) = host.call("GET", "/?pin=${RemoteServer.pin}", pin = null)
        assertEquals(200, code)
        assertTrue(html.contains("X-Pin"))
        assertEquals("Mobilen är ansluten", ShadowToast.getTextOfLatestToast())
        // The API ignores the query pin and wants X-Pin, so both a missing and a wrong header get
        // 401.
        assertEquals(401, host.call("GET", "/status", pin = null).first)
        // "0000" unless that happens to be the pin, so wrong never matches.
        val wrong = "0000".takeIf { it != RemoteServer.pin } ?: "0001"
        assertEquals(401, host.call("GET", "/status", pin = wrong).first)

        val version = JSONObject(host.call("GET", "/status").second).getInt("version")
        val pool = Executors.newSingleThreadExecutor()
        // /events with the current version is a long poll: it must still be open after 300 ms
        // while nothing changes.
        val events = pool.submit<String> {
            val conn = URL("http://127.0.0.1:${RemoteServer.port}/events?since=$version").openConnection() as HttpURLConnection
            conn.setRequestProperty("X-Pin", RemoteServer.pin)
            conn.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
        }
        Thread.sleep(300)
        assertTrue(!events.isDone)
        // Adding a favorite raises the version, and the poll then returns the whole status with a
        // higher version.
        Favorites.add("https://example.com/page")
        while (!events.isDone) { host.step(); Thread.sleep(5) }
        val status = JSONObject(events.get())
        assertTrue(status.getInt("version") > version)
        assertEquals("main", status.getString("screen"))

        // Five wrong codes in a row shut the phone out for a while, the right code too.
        repeat(5) { assertEquals(401, host.call("GET", "/status", pin = wrong).first) }
        assertEquals(429, host.call("GET", "/status").first)
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class RemoteApiTest {
    private val host = Host()

    @After
    fun close() = host.close()

    /**
     * Every command that is meant to succeed must answer 200.
     */
    private fun cmd(json: String) = assertEquals(200, host.call("POST", "/cmd", json).first)

    @Test
    fun commandsOpenScreensAndTypeIntoTheHomeField() {
        // Before any screen is launched, a command answers 409.
        assertEquals(409, host.call("POST", "/cmd", """{"action":"home"}""").first)
        host.launch()
        // A body that is not JSON answers 400.
        assertEquals(400, host.call("POST", "/cmd", "nej").first)
        cmd("""{"action":"open_browser","url":"example.com"}""")
        assertTrue(host.top is BrowserActivity)
        assertEquals("https://example.com", host.top.intent.dataString)
        cmd("""{"action":"home"}""")
        assertTrue(host.top is MainActivity)
        // The referer becomes the player's source_page extra.
        cmd("""{"action":"open_player","url":"example.com/a.m3u8","referer":"https://example.com/"}""")
        assertTrue(host.top is PlayerActivity)
        assertEquals("https://example.com/", host.top.intent.getStringExtra("source_page"))
        cmd("""{"action":"back"}""")
        assertTrue(host.top is MainActivity)
        val field = host.top.findViewById<EditText>(R.id.url)
        field.requestFocus()
        // set_text writes into the focused field, and backspace removes its last character.
        cmd("""{"action":"set_text","text":"example.org"}""")
        assertEquals("example.org", field.text.toString())
        cmd("""{"action":"backspace"}""")
        assertEquals("example.or", field.text.toString())
        cmd("""{"action":"screensaver"}""")
        assertTrue(host.top is ScreensaverActivity)
        // open_watch on a media URL opens the player.
        cmd("""{"action":"open_watch","url":"https://example.com/v.mp4"}""")
        assertTrue(host.top is PlayerActivity)
    }

    @Test
    fun favoritesAddAndRemove() {
        host.launch()
        assertEquals(400, host.call("POST", "/favorites", """{"url":" "}""").first)
        val added = JSONObject(host.call("POST", "/favorites", """{"url":"example.com/tv.m3u8","name":"TV"}""").second)
        assertEquals("https://example.com/tv.m3u8", added.getJSONArray("favorites").getJSONObject(0).getString("url"))
        assertTrue(added.getJSONArray("favorites").getJSONObject(0).getBoolean("media"))
        // Removal finds the favorite by its normalized URL.
        val removed = JSONObject(host.call("POST", "/favorites", """{"url":"https://example.com/tv.m3u8","remove":true}""").second)
        assertEquals(0, removed.getJSONArray("favorites").length())
    }

    @Test
    fun watchesNeedAWordAndTakeTheScreensLinks() {
        host.launch()
        // A blank tag answers 400, and asking for suggestions with no browser on screen answers
        // 409.
        assertEquals(400, host.call("POST", "/watches", """{"page":"https://sport.example/","tag":" "}""").first)
        assertEquals(409, host.call("GET", "/watch/suggest").first)
        cmd("""{"action":"open_browser","url":"https://sport.example/"}""")
        val browser = host.top as BrowserActivity
        val pool = Executors.newSingleThreadExecutor()
        // The POST runs on its own thread because the server waits for the browser's LINKS_JS
        // result before answering.
        val added = pool.submit<Pair<Int, String>> {
            val conn = URL("http://127.0.0.1:${RemoteServer.port}/watches").openConnection() as HttpURLConnection
            conn.requestMethod = "POST"; conn.doOutput = true
            conn.setRequestProperty("X-Pin", RemoteServer.pin)
            conn.outputStream.use { it.write("""{"page":"https://sport.example/","tag":"aik"}""".toByteArray()) }
            conn.responseCode to conn.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
        }
        // The looper is stepped until the browser runs LINKS_JS. That script is then answered with
        // one link, as the page would return it.
        while (shadowOf(browser.webView).lastEvaluatedJavascript != Watches.LINKS_JS) { host.step(); Thread.sleep(5) }
        shadowOf(browser.webView).lastEvaluatedJavascriptCallback.onReceiveValue(
            linksAnswer(listOf("https://sport.example/aik-mff", "AIK - MFF", "", "")))
        while (!added.isDone) { host.step(); Thread.sleep(5) }
        // One more step lets what the answer queued on the looper run before the watch is read
        // back.
        host.step()
        assertEquals(200, added.get().first)
        val watch = JSONObject(host.call("GET", "/watches").second).getJSONArray("watches").getJSONObject(0)
        assertEquals("aik", watch.getString("tag"))
        assertEquals("AIK - MFF", watch.getJSONArray("hits").getJSONObject(0).getString("title"))
    }

    @Test
    fun archivesAddAnswersWithTheArchive() {
        host.launch()
        // A blank page answers 400. The archive's title is taken from the page's host, and pick
        // answers 409 with only the home screen launched.
        assertEquals(400, host.call("POST", "/archives", """{"page":" "}""").first)
        val (code, body) = host.call("POST", "/archives", """{"page":"https://tv.example/arkiv"}""")
        assertEquals(200, code)
        val archive = JSONObject(body).getJSONArray("archives").getJSONObject(0)
        assertEquals("https://tv.example/arkiv", archive.getString("page"))
        assertEquals("tv.example", archive.getString("title"))
        assertEquals(409, host.call("POST", "/archives", """{"pick":true}""").first)
    }
}
