/*
 * Robolectric tests that open BrowserActivity on a fixed page through Host and drive it without a
 * network. They call the WebView's recorded client callbacks by hand (load errors, certificate
 * errors, intercepted requests, page start and finish) or send remote commands. They then check
 * what the WebView loaded, which toasts and buttons show, and which extras reach the player.
 * HostsListTest serves a hosts list over HTTP, waits for a listed host to be intercepted, resets
 * AdBlocker's static state and expects blocking to come back.
 */
package se.velvalio.player

import android.content.Intent
import android.net.Uri
import android.os.Message
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebView
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import se.velvalio.player.stubs.HostsServer

/**
 * The WebView shadow named here is the one shadowOf(webView) reads for the last loaded URL, extra
 * headers, evaluated JavaScript and the clients the activity set.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class BrowserTest {
    /**
     * JUnit builds a new instance for each test, so each test gets its own Host and activity
     * stack.
     */
    private val host = Host()
    private val page = "https://video.example/match"
    /**
     * An HLS playlist address with a query string; the player is expected to receive it with the
     * MIME application/x-mpegURL.
     */
    private val stream = "https://cdn.video.example/live/index.m3u8?token=1"

    /**
     * Finishes every stacked activity and runs the looper well ahead, so timers from one test
     * don't fire in the next.
     */
    @After
    fun close() = host.close()

    /** The browser as the home screen (or the remote) opens it. */
    private fun open(intent: Intent.() -> Unit = {}): BrowserActivity {
        // Home is launched first and sits under the browser, so finishing the browser returns to
        // it and open() can be called again in the same test.
        host.launch()
        // The lambda runs on the intent after the page URL is set, so a test adds extras such as
        // auto_https.
        host.top.startActivity(Intent(host.top, BrowserActivity::class.java).setData(Uri.parse(page)).apply(intent))
        // startActivity only records the intent; step lets Host pick it up and create, start and
        // resume the browser.
        host.step()
        // If the browser finished in onCreate, Host destroys it without stacking it, and this cast
        // fails on home.
        return host.top as BrowserActivity
    }
    /**
     * Tests call this client's callbacks directly in place of real network events.
     */
    private val BrowserActivity.client get() = shadowOf(webView).webViewClient
    /**
     * The intercepted response is discarded; the step runs whatever the client posted to the main
     * thread before the test checks the buttons.
     */
    private fun BrowserActivity.requestMedia(url: String) { client.shouldInterceptRequest(webView, request(url, false)); host.step() }
    /**
     * Reports an untrusted-certificate error with a bare handler and no certificate; only the URL
     * varies between calls.
     */
    private fun BrowserActivity.sslError(url: String) = client.onReceivedSslError(webView, object : android.webkit.SslErrorHandler() {},
        android.net.http.SslError(android.net.http.SslError.SSL_UNTRUSTED, null as android.net.http.SslCertificate?, url))

    @Test
    fun opensPageAndFallsBackToHttp() {
        // A connection error as the WebView reports a refused connection.
        val refused = object : WebResourceError() {
            override fun getErrorCode() = android.webkit.WebViewClient.ERROR_CONNECT
            override fun getDescription() = "refused"
        }
        val browser = open { putExtra("auto_https", true) }
        assertEquals(page, shadowOf(browser.webView).lastLoadedUrl)
        // With auto_https set, a connection error on the page itself makes the browser load the
        // same host and path over http and show the trying_http toast.
        browser.client.onReceivedError(browser.webView, request(page), refused)
        assertEquals("http://video.example/match", shadowOf(browser.webView).lastLoadedUrl)
        assertEquals(host.app.getString(R.string.trying_http), ShadowToast.getTextOfLatestToast())
        // Finishing and stepping pops the browser, leaving home on top for the next open().
        host.top.finish(); host.step()

        // A resource's bad certificate is not the page's; the page's own is.
        val again = open { putExtra("auto_https", true) }
        // A certificate error for another host's script leaves the page as loaded.
        again.sslError("https://ads.example/ad.js")
        assertEquals(page, shadowOf(again.webView).lastLoadedUrl)
        // The page's address with a trailing slash still counts as the page, and the fallback
        // keeps that slash.
        again.sslError("$page/")
        assertEquals("http://video.example/match/", shadowOf(again.webView).lastLoadedUrl)
        host.top.finish(); host.step()

        // Once the guessed page has loaded, a link followed later does not fall back.
        val loaded = open { putExtra("auto_https", true) }
        // After onPageFinished for the page, a connection error on a later address is left alone
        // and nothing is reloaded.
        loaded.client.onPageFinished(loaded.webView, page)
        loaded.client.onReceivedError(loaded.webView, request("https://video.example/next"), refused)
        assertEquals(page, shadowOf(loaded.webView).lastLoadedUrl)
    }

    @Test
    fun detectedStreamPlaysWithPageDetails() {
        val browser = open()
        // A transport segment is not taken as a stream to play.
        browser.requestMedia("https://cdn.video.example/seg/1.ts")
        // takeIf yields the button only while it is enabled, so assertNull passes only if it is
        // disabled.
        assertNull(browser.videoButton().takeIf { it.enabled })
        browser.requestMedia(stream)
        assertTrue(browser.videoButton().enabled)
        // The click starts the player; the step lets Host stack it, so host.top.intent is the
        // player's intent.
        browser.findViewById<View>(R.id.play_detected).performClick(); host.step()
        val player = host.top.intent
        assertEquals(stream, player.dataString)
        assertEquals(page, player.getStringExtra(PlayerActivity.EXTRA_REFERER))
        assertEquals(page, player.getStringExtra(PlayerActivity.EXTRA_SOURCE_PAGE))
        // The player gets the WebView's own user agent, along with the page as referer, so its
        // requests look like the page's.
        assertEquals(browser.webView.settings.userAgentString, player.getStringExtra(PlayerActivity.EXTRA_USER_AGENT))
        // With no play mode stored for the page, the mode sent is AUTO.
        assertEquals("AUTO", player.getStringExtra(PlayerActivity.EXTRA_PLAY_MODE))
        assertEquals("application/x-mpegURL", player.getStringExtra(PlayerActivity.EXTRA_MIME))
    }

    @Test
    fun aFollowedLinkDropsTheOldStreamAndReadsItsSitesBlocking() {
        // Blocking is switched off for the second site before the browser opens, so only a page
        // start on that site can turn adblockOn false.
        host.app.getSharedPreferences("prefs", 0).edit().putStringSet("adblock_off", setOf("other.example")).apply()
        val browser = open()
        browser.requestMedia(stream)
        // Starting another site's page clears the stream found on the first page and reads that
        // site's blocking setting.
        browser.client.onPageStarted(browser.webView, "https://other.example/next", null)
        assertFalse(browser.videoButton().enabled)
        assertFalse(browser.adblockOn)
        browser.requestMedia("https://cdn.other.example/next/index.m3u8")
        // The new page's stream is recorded afresh, so detection is not stuck after the reset.
        assertEquals("https://cdn.other.example/next/index.m3u8", browser.detectedUrl)
    }

    @Test
    fun aRemoteClickBeforeTheStreamTeachesClick() = MediaServer(mapOf("/clip.mp4" to TestMedia.wav())).use { media ->
        val browser = open()
        // A click sent before any stream is detected is what the stored mode is expected to
        // record.
        browser.onRemoteCommand("click", JSONObject())
        browser.requestMedia(media.url("/clip.mp4"))
        browser.findViewById<View>(R.id.play_detected).performClick()
        // The player stores the mode once the stream plays.
        host.until { PlayModes.get(host.app, page) != null }
        assertEquals(PlayModes.Mode.CLICK, PlayModes.get(host.app, page))
    }

    @Test
    fun autoPlayFollowsThePagesPlayMode() {
        // With PAGE stored, auto_play does not start the player on detection; only the play_video
        // command does.
        PlayModes.save(host.app, page, PlayModes.Mode.PAGE)
        val browser = open { putExtra("auto_play", true) }
        browser.requestMedia(stream)
        assertTrue(host.top is BrowserActivity)
        browser.onRemoteCommand("play_video", JSONObject()); host.step()
        assertTrue(host.top is PlayerActivity)
        // Playing through play_video removes the stored mode, so the next open behaves as if none
        // was stored.
        assertNull(PlayModes.get(host.app, page))
        host.top.finish(); host.step()
        val again = open { putExtra("auto_play", true) }
        again.requestMedia(stream)
        // With no stored mode, auto_play starts the player as soon as the stream is detected.
        assertTrue(host.top is PlayerActivity)
    }

    @Test
    fun adsAndPopupsAreBlocked() {
        val browser = open()
        // An ad host gets a non-null, empty response in place of the real one; the page's own
        // script gets null and loads normally.
        val ad = browser.client.shouldInterceptRequest(browser.webView, request("https://ads.doubleclick.net/x.js", false))
        host.step()
        assertEquals(0, ad!!.data.available())
        assertNull(browser.client.shouldInterceptRequest(browser.webView, request("https://video.example/app.js", false)))
        val chrome = shadowOf(browser.webView).webChromeClient
        // Returning false refuses the popup window.
        assertFalse(chrome.onCreateWindow(browser.webView, false, false, Message()))
        // The shield label ends with the count 2: the blocked ad request and the refused popup.
        assertEquals("\u26CA 2", browser.findViewById<android.widget.Button>(R.id.shield).text.toString())
        // Clicking the shield turns blocking off for the page's host, so the same ad request then
        // returns null and loads.
        browser.findViewById<View>(R.id.shield).performClick()
        assertEquals("Reklamblockering av för video.example", ShadowToast.getTextOfLatestToast())
        assertNull(browser.client.shouldInterceptRequest(browser.webView, request("https://ads.doubleclick.net/x.js", false)))
    }

    @Test
    fun pageVideoGoesFullscreenAndBackLeavesIt() {
        val browser = open()
        val video = View(browser)
        // A plain View and a no-op callback stand for the page's video entering fullscreen.
        shadowOf(browser.webView).webChromeClient.onShowCustomView(video, WebChromeClient.CustomViewCallback { })
        assertTrue(browser.inFullscreen())
        assertEquals(View.VISIBLE, browser.fullscreenContainer.visibility)
        assertEquals(View.GONE, browser.findViewById<View>(R.id.toolbar).visibility)
        // Back first leaves fullscreen and restores the toolbar; the browser stays on top.
        browser.onRemoteCommand("back", JSONObject()); host.step()
        assertFalse(browser.inFullscreen())
        assertEquals(View.VISIBLE, browser.findViewById<View>(R.id.toolbar).visibility)
        assertTrue(host.top === browser)
    }

    @Test
    fun playInPageKeepsTheDeadStreamOut() {
        // play_in_page carries the reason shown in the status line, and dead_url keeps that stream
        // from being offered again.
        val browser = open { putExtra("play_in_page", "formatet stöds inte").putExtra("dead_url", stream) }
        assertEquals("Spelas på sidan: formatet stöds inte", browser.findViewById<android.widget.TextView>(R.id.status).text.toString())
        browser.requestMedia(stream)
        assertFalse(browser.videoButton().enabled)
    }

    @Test
    fun reviveLoopPlaysADeadStreamThatAnswersAgainOrEndsAtItsDeadline() {
        // Port 0 lets the system choose a free port, which is read back from server.address.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        var alive = false
        // The playlist answers 404 with no body (-1) until alive is set, then 200 with a minimal
        // playlist.
        server.createContext("/live.m3u8") { ex ->
            val body = "#EXTM3U\n".toByteArray()
            ex.sendResponseHeaders(if (alive) 200 else 404, if (alive) body.size.toLong() else -1)
            if (alive) ex.responseBody.write(body)
            ex.close()
        }
        server.start()
        try {
            val dead = "http://127.0.0.1:${server.address.port}/live.m3u8"
            val browser = open {
                // dead_code is the status the stream failed with; resume_ms and the refresh count
                // are expected to reach the player unchanged.
                putExtra("refresh_stream", true).putExtra("dead_url", dead).putExtra("dead_code", 404)
                    .putExtra("resume_ms", 5_000L).putExtra(PlayerActivity.EXTRA_REFRESH_COUNT, 1)
            }
            // While reviving, the page is loaded with Cache-Control: no-cache, so the WebView
            // fetches it fresh.
            assertEquals("no-cache", shadowOf(browser.webView).lastAdditionalHttpHeaders["Cache-Control"])
            // Detecting the dead stream while reviving does not start the player; it stays on the
            // revive loop.
            browser.requestMedia(dead)
            assertTrue(host.top is BrowserActivity)
            assertTrue(browser.reviving)
            alive = true
            // Twenty seconds of looper time let the revive tick fire; the loop below then waits up
            // to 10 s of real time for the probe thread.
            host.step(20_000)
            // The tick probes the dead stream on a thread of its own.
            val end = System.currentTimeMillis() + 10_000
            while (host.top !is PlayerActivity && System.currentTimeMillis() < end) { host.step(); Thread.sleep(20) }
            val player = host.top.intent
            assertEquals(dead, player.dataString)
            // The resume position of 5000 ms becomes the player's start position.
            assertEquals(5_000L, player.getLongExtra(PlayerActivity.EXTRA_START_MS, 0))
            assertEquals(1, player.getIntExtra(PlayerActivity.EXTRA_REFRESH_COUNT, 0))

            host.top.finish(); host.step()
            // This time the stream failed with 410, and the server still answers 404.
            val again = open { putExtra("refresh_stream", true).putExtra("dead_url", dead).putExtra("dead_code", 410) }
            assertTrue(again.reviving)
            // The deadline is wall-clock time, which the looper's clock does not move.
            again.reviveUntil = System.currentTimeMillis() - 1
            // With the deadline already past, the next tick ends reviving and shows the toast.
            host.step(20_000)
            assertFalse(again.reviving)
            assertEquals("Sändningen finns inte längre", ShadowToast.getTextOfLatestToast())
        } finally {
            // Stopped in finally, so the port is freed even when an assertion fails.
            server.stop(0)
        }
    }

    @Test
    fun remoteMovesTheCursorAndReadsLinksAndArchives() {
        val browser = open()
        val cursor = browser.findViewById<CursorView>(R.id.cursor)
        val x = cursor.cursorX
        browser.onRemoteCommand("cursor_move", JSONObject().put("dx", 40).put("dy", 0))
        // A cursor_move of dx 40 moves the cursor 40 pixels right.
        assertEquals(x + 40, cursor.cursorX)
        // Before its first layout the cursor stays at the corner and hands back the whole step.
        assertEquals(5f to 5f, CursorView(browser).moveBy(5f, 5f))
        var links: List<WatchLogic.Link>? = null
        // pageLinks returns true once it has sent its script; the links arrive only when the
        // script's callback is answered.
        assertTrue(browser.pageLinks { links = it })
        // The answer is built by linksAnswer from one four-field row; only the href is checked
        // here.
        shadowOf(browser.webView).lastEvaluatedJavascriptCallback.onReceiveValue(
            linksAnswer(listOf("https://video.example/aik", "AIK", "", "")))
        assertEquals("https://video.example/aik", links!!.single().href)

        // Starting the pick evaluates Archives.PICK_JS and registers the EnkelArchive interface
        // for the page to call back.
        assertTrue(browser.startArchivePick())
        assertEquals(Archives.PICK_JS, shadowOf(browser.webView).lastEvaluatedJavascript)
        val picker = shadowOf(browser.webView).getJavascriptInterface("EnkelArchive")
        // The page's callback is invoked by reflection with one group holding one item.
        picker.javaClass.getMethod("picked", String::class.java).apply { isAccessible = true }.invoke(picker,
            """{"title":"Arkiv","link":true,"groups":[{"label":"","items":[["https://video.example/v1","Ett","",""]]}]}""")
        // The step runs the save and the toast posted by the callback.
        host.step()
        assertEquals("Ett", Archives.all().single().items.single().title)
        assertEquals("Sparat som arkiv: Arkiv", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun onlyTheAppsOwnUpdateIsDownloaded() {
        val browser = open()
        // An APK from any other address is refused with the download_blocked toast; only
        // AppUpdater.APK_URL starts the update download.
        shadowOf(browser.webView).downloadListener.onDownloadStart("https://files.example/other.apk", "", "", "", 0)
        assertEquals(host.app.getString(R.string.download_blocked), ShadowToast.getTextOfLatestToast())
        shadowOf(browser.webView).downloadListener.onDownloadStart(AppUpdater.APK_URL, "", "", "", 0)
        assertEquals("Laddar ner uppdateringen…", ShadowToast.getTextOfLatestToast())
    }
}

/** Its own class, so the app's AdBlocker starts fresh in this JVM with the list's stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class HostsListTest {
    /**
     * A separate Host, so this class's activities don't mix with BrowserTest's.
     */
    private val host = Host()

    @After
    fun close() = host.close()

    @Test
    fun theServedListBlocksAndItsCacheIsReadOnTheNextStart() {
        // A local server serving a hosts list with one entry; the browser is started only after
        // its URL is set in enkel.adblock.list.
        val list = HostsServer(listOf("tracker.listed.example"))
        System.setProperty("enkel.adblock.list", list.url)
        host.launch()
        host.top.startActivity(Intent(host.top, BrowserActivity::class.java).setData(Uri.parse("https://video.example/")))
        host.step()
        val browser = host.top as BrowserActivity
        // True when the client answers a request to a subdomain of the listed host, so a listed
        // host also covers its subdomains.
        val blocked = { shadowOf(browser.webView).webViewClient.shouldInterceptRequest(browser.webView,
            request("https://cdn.tracker.listed.example/t.js", false)) != null }
        // The list is fetched off the main thread, so the test polls for up to 20 s.
        host.until(blocked)
        assertTrue(blocked())
        list.close()

        // The next start, with the list's server gone: the cached file is read.
        for ((name, value) in listOf("started" to false, "hosts" to emptySet<String>()))
            // Resets AdBlocker's private static started flag and host set by reflection (the null
            // receiver is for static fields), so it looks never started.
            AdBlocker::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, value)
        // Shows the reset took effect before init runs again.
        assertFalse(blocked())
        AdBlocker.init(host.app)
        host.until(blocked)
        assertTrue(blocked())
    }
}
