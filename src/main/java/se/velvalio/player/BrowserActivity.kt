/*
 * The browser screen: shows a page in a WebView, watches its requests for a video stream and
 * hands the stream to PlayerActivity with the page's referer, cookie and user agent. Ads and
 * popups are blocked per site (AdBlocker, PopupChromeClient). The player hands a stream back here
 * when it cannot play it (play_in_page) or when it died (refresh_stream), and then the page is
 * read again for a fresh one while ReviveTickRunnable probes the dead ones. The remote steers a
 * cursor over the page and can read its links and lists for watches and archives.
 */
package se.velvalio.player

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.view.isVisible
import androidx.media3.common.MimeTypes
import androidx.webkit.ServiceWorkerControllerCompat
import androidx.webkit.WebViewFeature
import java.io.ByteArrayInputStream
import java.util.concurrent.ConcurrentHashMap
import okhttp3.Request
import org.json.JSONObject

class BrowserActivity : Activity(), RemoteTarget {

    lateinit var webView: WebView
    val handler = Handler(Looper.getMainLooper())
    lateinit var fullscreenContainer: FrameLayout
    var customView: View? = null
    var customViewCallback: WebChromeClient.CustomViewCallback? = null
    private lateinit var chrome: PopupChromeClient
    private lateinit var toolbar: View
    private lateinit var cursor: CursorView
    private lateinit var playButton: Button
    private lateinit var shield: Button
    private lateinit var status: TextView

    /** The page shown now; read from the WebView's request threads too. */
    @Volatile private var pageUrl: String? = null
    val pageHost: String? get() = pageUrl?.let { Uri.parse(it).host }

    // Ad and popup blocking
    @Volatile var adblockOn = true
    private var blocked = 0
    var popupSinks = 0
    var lastPopupSinkAt = 0L
    private var autoTappedAt = 0L

    // The page's video
    @Volatile var detectedUrl: String? = null
    @Volatile var detectedPriority = 0
    private var autoPlay = false
    private var mode: PlayModes.Mode? = null
    private var tapped = false
    private var resumeMs = 0L
    private var refreshCount = 0

    // Streams the player gave up on (url -> its HTTP code, 0 if none), and the revive loop
    val deadStreams = ConcurrentHashMap<String, Int>()
    var deadPage: String? = null
    var reviving = false
    var reviveUntil = 0L
    var reviveTicks = 0
    private val reviveTick = ReviveTickRunnable(this)

    private var autoHttps = false
    private var picking = false

    companion object {
        private const val REVIVE_MS = 3 * 60_000L
        const val REVIVE_TICK_MS = 20_000L
        // Removes fixed overlays (ads, consent layers) that cover a page's fullscreen video.
        private const val KILL_OVERLAYS_JS = """
            (function () {
              var n = 0;
              document.querySelectorAll('body *').forEach(function (e) {
                var s = getComputedStyle(e);
                if ((s.position === 'fixed' || s.position === 'sticky') && (parseInt(s.zIndex, 10) || 0) >= 100 &&
                    !e.querySelector('video') && !(document.fullscreenElement && e.contains(document.fullscreenElement))) {
                  e.remove(); n++;
                }
              });
              return n;
            })();
        """
    }

    @SuppressLint("SetJavaScriptEnabled", "AddJavascriptInterface")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_browser)
        webView = findViewById(R.id.web_view)
        fullscreenContainer = findViewById(R.id.fullscreen_container)
        toolbar = findViewById(R.id.toolbar)
        cursor = findViewById(R.id.cursor)
        playButton = findViewById(R.id.play_detected)
        shield = findViewById(R.id.shield)
        status = findViewById(R.id.status)
        AdBlocker.init(this)
        // Service workers would fetch past shouldInterceptRequest; the null client keeps them
        // visible to the WebView's own loading. A WebView without a provider has none to set.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.SERVICE_WORKER_BASIC_USAGE)) runCatching {
            ServiceWorkerControllerCompat.getInstance().setServiceWorkerClient(NullServiceWorkerClient())
        }

        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            mediaPlaybackRequiresUserGesture = false
            javaScriptCanOpenWindowsAutomatically = true
            setSupportMultipleWindows(true)
        }
        chrome = PopupChromeClient(this)
        webView.webChromeClient = chrome
        webView.webViewClient = client
        webView.addJavascriptInterface(archivePicker, "EnkelArchive")
        webView.setDownloadListener { url, _, _, _, _ ->
            // Only the app's own update is downloaded; anything else is refused.
            if (AppUpdater.isOwnUpdate(url)) AppUpdater.downloadAndInstall(this, url)
            else Toast.makeText(this, R.string.download_blocked, Toast.LENGTH_LONG).show()
        }
        playButton.setOnClickListener { playPressed() }
        shield.setOnClickListener { toggleAdblock() }
        open(intent)
    }

    // The player returns here with CLEAR_TOP and SINGLE_TOP when this screen is below it.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        open(intent)
    }

    /** Reads what the intent asks for and loads its page. */
    private fun open(intent: Intent) {
        val url = intent.data?.toString()
        stopAutoPlay()
        hideLoading()
        detectedUrl = null
        detectedPriority = 0
        tapped = false
        autoHttps = intent.getBooleanExtra("auto_https", false)
        resumeMs = intent.getLongExtra("resume_ms", 0)
        refreshCount = intent.getIntExtra(PlayerActivity.EXTRA_REFRESH_COUNT, 0)
        intent.getStringExtra("dead_url")?.let { deadStreams[it] = intent.getIntExtra("dead_code", 0) }
        mode = PlayModes.get(this, url)
        val refresh = intent.getBooleanExtra("refresh_stream", false)
        autoPlay = intent.getBooleanExtra("auto_play", false) || refresh
        // The player could not play it: the page's own player plays, and the dead stream stays
        // in deadStreams so it is not offered again.
        intent.getStringExtra("play_in_page")?.let { reason ->
            autoPlay = false
            showStatus(getString(R.string.unplayable_in_page, reason))
        }
        pageUrl = url
        readAdblockSetting()
        updatePlayButton()
        if (url == null) return
        if (refresh) {
            // A fresh read of the page should give a fresh stream; until one comes the dead
            // ones are probed every REVIVE_TICK_MS.
            reviving = true
            reviveTicks = 0
            reviveUntil = System.currentTimeMillis() + REVIVE_MS
            deadPage = url
            showStatus(getString(R.string.revive_checking))
            handler.postDelayed(reviveTick, REVIVE_TICK_MS)
            loadFresh(url)
        } else webView.loadUrl(url)
    }

    private val client = object : WebViewClient() {
        override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
            // Another page (a followed link): the old page's stream and tap are not this one's.
            if (!samePage(url, pageUrl)) {
                detectedUrl = null
                detectedPriority = 0
                tapped = false
                pageUrl = url
                readAdblockSetting()
                updatePlayButton()
            }
            picking = false
        }

        override fun onPageFinished(view: WebView, url: String?) {
            // The guessed page has loaded (or failed, after its fallback): later pages don't fall back.
            autoHttps = false
            RemoteHub.updateLink(this@BrowserActivity)
            // CLICK sites start their player on a tap; the stream then shows up as a request.
            if (autoPlay && !reviving && mode == PlayModes.Mode.CLICK && detectedUrl == null)
                handler.postDelayed({ autoTap() }, 1500)
        }

        override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
            if (request.isForMainFrame) httpFallback(request.url.toString())
        }

        override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
            handler.cancel()
            // Only the page itself falls back, not one of its resources.
            if (samePage(error.url, pageUrl)) httpFallback(error.url)
        }

        // Runs on the WebView's request threads.
        override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
            val url = request.url.toString()
            val host = request.url.host
            if (adblockOn && AdBlocker.isBlocked(host) && !AdBlocker.sameSite(host, pageHost)) {
                handler.post { countBlocked() }
                return WebResourceResponse("text/plain", "utf-8", ByteArrayInputStream(ByteArray(0)))
            }
            val priority = priorityOf(url)
            if (priority > detectedPriority && !deadStreams.containsKey(url)) {
                detectedUrl = url
                detectedPriority = priority
                handler.post { streamFound() }
            }
            return null
        }
    }

    /** The same address, but for a closing slash that the WebView adds to a bare host. */
    private fun samePage(a: String?, b: String?) = a?.trimEnd('/') == b?.trimEnd('/')

    /** Stream manifests first, then whole files; segments are never a video of their own. */
    private fun priorityOf(url: String): Int {
        val ext = Watches.MEDIA.find(url)?.groupValues?.get(1)?.lowercase() ?: return 0
        return when (ext) {
            "m3u8", "mpd" -> 2
            "ts", "m4s" -> 0
            else -> 1
        }
    }

    private fun streamFound() {
        updatePlayButton()
        RemoteHub.touch()
        if (autoPlay && (reviving || mode != PlayModes.Mode.PAGE)) playDetected()
    }

    /** Loads the plain http twin once when an https page that the app guessed does not connect. */
    private fun httpFallback(url: String?) {
        if (!autoHttps) return
        autoHttps = false
        val http = url?.let { UrlInput.httpFallback(it) } ?: return
        Toast.makeText(this, R.string.trying_http, Toast.LENGTH_SHORT).show()
        webView.loadUrl(http)
    }

    /** Loads the page again past every cache, for a fresh stream address. */
    fun loadFresh(page: String) {
        webView.loadUrl(page, mapOf("Cache-Control" to "no-cache", "Pragma" to "no-cache"))
    }

    /** Starts the player with the detected stream and what the page sent with it. */
    fun playDetected() {
        val url = detectedUrl ?: return
        val page = pageUrl
        stopAutoPlay()
        hideLoading()
        val player = Intent(this, PlayerActivity::class.java).setData(Uri.parse(url))
            .putExtra(PlayerActivity.EXTRA_USER_AGENT, webView.settings.userAgentString)
            .putExtra(PlayerActivity.EXTRA_PLAY_MODE,
                (if (tapped) PlayModes.Mode.CLICK else PlayModes.Mode.AUTO).name)
        if (page != null) player.putExtra(PlayerActivity.EXTRA_REFERER, page)
            .putExtra(PlayerActivity.EXTRA_SOURCE_PAGE, page)
        CookieManager.getInstance().getCookie(url)?.let { player.putExtra(PlayerActivity.EXTRA_COOKIE, it) }
        when (priorityOf(url)) {
            2 -> player.putExtra(PlayerActivity.EXTRA_MIME,
                if (url.contains(".mpd", true)) MimeTypes.APPLICATION_MPD else MimeTypes.APPLICATION_M3U8)
        }
        if (resumeMs > 0) player.putExtra(PlayerActivity.EXTRA_START_MS, resumeMs)
        if (refreshCount > 0) player.putExtra(PlayerActivity.EXTRA_REFRESH_COUNT, refreshCount)
        startActivity(player)
    }

    /** The video button: a PAGE site is given another chance to play here. */
    private fun playPressed() {
        if (detectedUrl == null) return
        if (mode == PlayModes.Mode.PAGE) { PlayModes.forget(this, pageUrl); mode = null }
        playDetected()
    }

    fun stopAutoPlay() {
        autoPlay = false
        reviving = false
        handler.removeCallbacks(reviveTick)
    }

    fun hideLoading() {
        status.visibility = View.GONE
    }

    private fun showStatus(text: String) {
        status.text = text
        status.visibility = View.VISIBLE
    }

    /** What the revive loop says at its deadline: a 404 or 410 means the stream is gone. */
    fun streamEndedText(): String = getString(
        if (deadStreams.values.any { it == 404 || it == 410 }) R.string.stream_ended_gone else R.string.stream_ended)

    /** Blocks on the network: asks whether a dead stream answers again, as the page would. */
    fun streamAnswers(url: String, page: String?, ua: String): Boolean = try {
        val request = Request.Builder().url(url).header("User-Agent", ua)
            .apply { if (page != null) header("Referer", page) }.build()
        Net.client.newCall(request).execute().use { it.isSuccessful }
    } catch (_: Exception) { false }

    fun updatePlayButton() {
        val found = detectedUrl != null
        playButton.isEnabled = found
        playButton.setText(if (found) R.string.play_video else R.string.no_video)
    }

    override fun videoButton(): VideoButton {
        val found = detectedUrl != null
        return VideoButton(if (found) "found" else "searching",
            getString(if (found) R.string.play_video else R.string.no_video), found)
    }

    // ---- ad blocking ----

    fun countBlocked() {
        blocked++
        updateShield()
    }

    private fun updateShield() {
        shield.text = if (adblockOn) "\u26CA $blocked" else "\u26CA –"
    }

    /** Blocking is on unless it was turned off for the page's site. */
    private fun readAdblockSetting() {
        adblockOn = pageHost?.let { AdBlocker.baseDomain(it) } !in adblockOffSites()
        updateShield()
    }

    private fun adblockOffSites(): Set<String> =
        getSharedPreferences("prefs", MODE_PRIVATE).getStringSet("adblock_off", emptySet()).orEmpty()

    /** Turns blocking off or on for this site, remembered across visits. */
    private fun toggleAdblock() {
        val site = AdBlocker.baseDomain(pageHost) ?: return
        adblockOn = !adblockOn
        val off = adblockOffSites().toMutableSet()
        if (adblockOn) off.remove(site) else off.add(site)
        getSharedPreferences("prefs", MODE_PRIVATE).edit().putStringSet("adblock_off", off).apply()
        updateShield()
        Toast.makeText(this, getString(if (adblockOn) R.string.adblock_on_for else R.string.adblock_off_for, site),
            Toast.LENGTH_SHORT).show()
        webView.reload()
    }

    /** True just after the app's own tap, whose popups are not the user's. */
    fun justAutoTapped(): Boolean = SystemClock.uptimeMillis() - autoTappedAt < 1000L

    private fun autoTap() {
        if (!autoPlay || detectedUrl != null) return
        tapped = true
        autoTappedAt = SystemClock.uptimeMillis()
        tap(webView.width / 2f, webView.height / 2f)
    }

    /** A touch down and up at (x, y) in the WebView's own coordinates. */
    private fun tap(x: Float, y: Float) {
        val t = SystemClock.uptimeMillis()
        for (action in intArrayOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            val event = MotionEvent.obtain(t, SystemClock.uptimeMillis(), action, x, y, 0)
            webView.dispatchTouchEvent(event)
            event.recycle()
        }
    }

    // ---- fullscreen ----

    fun setFullscreenMode(on: Boolean) {
        toolbar.isVisible = !on
        cursor.isVisible = !on
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility = if (on)
            View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        else 0
        RemoteHub.touch()
    }

    fun killOverlays() {
        webView.evaluateJavascript(KILL_OVERLAYS_JS, null)
    }

    override fun inFullscreen(): Boolean = customView != null

    // ---- remote ----

    override fun currentLink(): Pair<String, String?>? =
        pageUrl?.takeIf { it.startsWith("http") }?.let { it to webView.title }

    override fun pageLinks(done: (List<WatchLogic.Link>) -> Unit): Boolean {
        webView.evaluateJavascript(Watches.LINKS_JS) { done(Watches.parseLinks(it ?: "")) }
        return true
    }

    override fun pageArchive(done: (Archives.Found) -> Unit): Boolean {
        webView.evaluateJavascript(Archives.ARCHIVE_JS) {
            done(Archives.parse(it) ?: Archives.Found(webView.title.orEmpty(), emptyList()))
        }
        return true
    }

    override fun startArchivePick(): Boolean {
        picking = true
        webView.evaluateJavascript(Archives.PICK_JS, null)
        cursor.hidden = false
        Toast.makeText(this, R.string.archive_pick_hint, Toast.LENGTH_LONG).show()
        return true
    }

    /** window.EnkelArchive: the page's answer to PICK_JS, on a WebView thread. */
    private val archivePicker = object {
        @JavascriptInterface
        fun picked(json: String) {
            handler.post { archivePicked(json) }
        }
    }

    private fun archivePicked(json: String) {
        picking = false
        val page = pageUrl ?: return
        val link = try { JSONObject(json).optBoolean("link") } catch (_: Exception) { false }
        val found = Archives.parse(json)
        val group = found?.groups?.firstOrNull()
        val text = when {
            !link -> getString(R.string.archive_pick_no_link)
            group == null -> getString(R.string.archive_pick_no_list)
            else -> Archives.add(page, found.title, group)?.let { getString(R.string.archive_saved, it.title) }
                ?: getString(R.string.archive_pick_no_list)
        }
        Toast.makeText(this, text, Toast.LENGTH_LONG).show()
    }

    override fun onRemoteCommand(action: String, cmd: JSONObject): Boolean {
        when (action) {
            "cursor_move" -> {
                cursor.hidden = false
                // What does not fit on the screen scrolls the page.
                val (restX, restY) = cursor.moveBy(cmd.optDouble("dx", 0.0).toFloat(), cmd.optDouble("dy", 0.0).toFloat())
                if (restX != 0f || restY != 0f) webView.scrollBy(restX.toInt(), restY.toInt())
            }
            "scroll" -> webView.scrollBy(0, (cmd.optDouble("dy", 0.0) * 3).toInt())
            "click" -> {
                // The user's tap before the page's stream shows: the site plays on a click.
                if (detectedUrl == null) tapped = true
                val c = IntArray(2).also { cursor.getLocationOnScreen(it) }
                val w = IntArray(2).also { webView.getLocationOnScreen(it) }
                tap(cursor.cursorX + c[0] - w[0], cursor.cursorY + c[1] - w[1])
            }
            "play_video" -> playPressed()
            "back" -> goBack()
            else -> return false
        }
        return true
    }

    /** Back ends pointing, then fullscreen, then goes back in the page, then leaves. */
    private fun goBack() {
        when {
            picking -> {
                picking = false
                webView.evaluateJavascript(Archives.PICK_OFF_JS, null)
                Toast.makeText(this, R.string.archive_pick_cancelled, Toast.LENGTH_SHORT).show()
            }
            customView != null -> {
                customViewCallback?.onCustomViewHidden()
                chrome.onHideCustomView()
            }
            webView.canGoBack() -> webView.goBack()
            else -> finish()
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() = goBack()

    override fun onUserInteraction() {
        super.onUserInteraction()
        Idle.poke()
    }

    override fun onResume() {
        super.onResume()
        Idle.watch(this)
        RemoteHub.attach(this, "browser")
    }

    override fun onPause() {
        Idle.unwatch(this)
        RemoteHub.detach(this)
        super.onPause()
    }

    override fun onDestroy() {
        handler.removeCallbacksAndMessages(null)
        webView.destroy()
        super.onDestroy()
    }
}
