package se.velvalio.player

import android.webkit.WebResourceResponse
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class BackgroundTest {
    private val host = Host()
    private val page = "https://sport.example/live"
    private val rendererCrash = object : android.webkit.RenderProcessGoneDetail() {
        override fun didCrash() = true
        override fun rendererPriorityAtExit() = 0
    }

    @After
    fun close() = host.close()

    @Test
    fun watchCheckSavesGroupedHitsAndToastsNewOnes() {
        host.launch()
        Watches.add(page, "AIK")
        host.step()
        webViewFor(page).answer(host, linksAnswer(
            listOf("https://sport.example/v/aik-mff-1", "AIK - MFF 1", "", "Tisdag 18:30"),
            listOf("https://sport.example/v/aik-mff-2", "AIK - MFF 2", "", ""),
            listOf("https://sport.example/om", "Om oss", "", "")))
        val hit = Watches.all().single().hits.single()
        assertEquals("AIK - MFF", hit.title)
        assertEquals(2, hit.urls.size)
        assertEquals("18:30", hit.startText)
        assertEquals(0L, hit.firstSeen)
        assertTrue(Watches.all().single().checked > 0)

        Watches.checkAll()
        host.step()
        webViewFor(page).answer(host, linksAnswer(
            listOf("https://sport.example/v/aik-mff-1", "AIK - MFF 1", "", ""),
            listOf("https://sport.example/v/aik-dif", "AIK - DIF", "", "")))
        val hits = Watches.all().single().hits
        assertTrue(hits.first { it.title == "AIK - DIF" }.isNew())
        assertFalse(hits.first { it.title == "AIK - MFF 1" }.isNew())
        assertEquals("Nytt för «aik»: AIK - DIF", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun pageErrorsAreRecorded() {
        host.launch()
        Watches.add(page, "aik")
        host.step()
        val view = webViewFor(page)
        org.robolectric.Shadows.shadowOf(view).webViewClient.onReceivedHttpError(view, request(page),
            WebResourceResponse("text/html", "utf-8", 404, "Not Found", emptyMap(), null))
        host.step()
        assertEquals("Sidan svarade 404", Watches.all().single().error)

        Watches.checkAll()
        host.step(30_000)
        assertEquals("Sidan svarade inte", Watches.all().single().error)

        fun failWith(fail: (android.webkit.WebView, android.webkit.WebViewClient) -> Unit): String? {
            Watches.checkAll(); host.step()
            val next = webViewFor(page)
            fail(next, org.robolectric.Shadows.shadowOf(next).webViewClient)
            val end = System.currentTimeMillis() + 10_000
            while (Watches.all().single().error == null && System.currentTimeMillis() < end) { host.step(); Thread.sleep(10) }
            return Watches.all().single().error.also { Watches.applyResult(page, emptyList(), null) }
        }
        Watches.applyResult(page, emptyList(), null)
        assertEquals("Ogiltigt certifikat", failWith { v, c ->
            c.onReceivedSslError(v, object : android.webkit.SslErrorHandler() {}, android.net.http.SslError(
                android.net.http.SslError.SSL_UNTRUSTED, null as android.net.http.SslCertificate?, page)) })
        assertEquals("Webbläsaren kraschade", failWith { v, c ->
            c.onRenderProcessGone(v, rendererCrash) })
        // A name that the public resolvers know but the TV does not: the TV's DNS is to blame.
        se.velvalio.player.stubs.DohServer(mapOf("sport.example" to "192.0.2.1")).use { doh ->
            SecureDns.resolvers = listOf(doh.url)
            assertEquals("TV:ns DNS hittar inte sidan", failWith { v, c ->
                c.onReceivedError(v, request(page), object : android.webkit.WebResourceError() {
                    override fun getErrorCode() = android.webkit.WebViewClient.ERROR_HOST_LOOKUP
                    override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
                }) })
        }
    }

    @Test
    fun hitPagesAreProbedForAPlayer() {
        host.launch()
        Watches.add(page, "aik")
        host.step()
        webViewFor(page).answer(host, linksAnswer(listOf("https://sport.example/v/aik", "AIK live", "", "")))
        assertNull(Watches.all().single().hits.single().video)
        webViewFor("https://sport.example/v/aik").answer(host, "\"\"")
        assertEquals(false, Watches.all().single().hits.single().video)
        assertEquals(listOf(0, 1), Watches.visibleHits(Watches.all().single()).let { listOf(it.first.size, it.second) })

        // A probe whose renderer dies ends at once, and the app lives on.
        Watches.checkAll(); host.step()
        webViewFor(page).answer(host, linksAnswer(listOf("https://sport.example/v/aik", "AIK live", "", ""),
            listOf("https://sport.example/v/aik-dif", "AIK - DIF", "", "")))
        val probe = webViewFor("https://sport.example/v/aik-dif")
        assertTrue(org.robolectric.Shadows.shadowOf(probe).webViewClient.onRenderProcessGone(probe, rendererCrash))
        host.step()
        assertTrue(Watches.all().single().hits.first { it.title == "AIK - DIF" }.probed > 0)
    }

    @Test
    fun archiveReadsListThenRefreshKeepsKnownAndStampsNew() {
        host.launch()
        val archive = Archives.add("https://tv.example/arkiv")!!
        host.step()
        fun found(vararg items: Pair<String, String>) = JSONObject.quote(JSONObject().put("title", "TV-arkivet")
            .put("groups", JSONArray().put(JSONObject().put("label", "Senaste").put("items",
                JSONArray(items.map { JSONArray(listOf(it.first, it.second, "", "")) })))).toString())
        webViewFor(archive.page).answer(host, found("https://tv.example/v/1" to "Ett", "https://tv.example/v/2" to "Två"))
        var saved = Archives.get(archive.id)!!
        assertEquals("TV-arkivet", saved.title)
        assertEquals(listOf("Ett", "Två"), saved.items.map { it.title })
        assertFalse(saved.items.any { it.isNew() })

        Archives.refresh(archive.id)
        host.step()
        webViewFor(archive.page).answer(host, found("https://tv.example/v/3" to "Tre", "https://tv.example/v/1" to "Ett"))
        saved = Archives.get(archive.id)!!
        assertEquals(listOf("Tre", "Ett", "Två"), saved.items.map { it.title })
        assertEquals(listOf(true, false, false), saved.items.map { it.isNew() })
    }
}
