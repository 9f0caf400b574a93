/*
 * Runs a small HTTP/1.1 server on a background thread and gives each accepted connection its own
 * daemon thread. That thread reads the request line, the headers and a size-capped body, then
 * routes on method and path. The remote page, fonts and thumbnails are answered first. Every other
 * request must pass the per-sender PIN check on the X-Pin header before it reaches the status,
 * command, favorites, watches and archives handlers. Work that touches the screen is posted to the
 * main looper while the socket thread waits on a CountDownLatch with a timeout, so a slow or
 * missing answer becomes null. start must run before any request, because it sets appContext and
 * pin; it also advertises the bound port over NSD.
 */
package se.velvalio.player

import android.content.Context
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.Inet4Address
import java.net.ServerSocket
import java.net.Socket
import java.security.SecureRandom
import java.util.HashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.text.Charsets
import org.json.JSONArray
import org.json.JSONObject

/**
 * Liten HTTP-server i TV-appen. Den serverar fjärrkontrollsidan
 * (assets/remote.html) och tar emot kommandon från mobilen.
 *
 * Anropen skyddas av en fyrsiffrig kod (PIN). Annonseras också via NSD
 * som "_enkelplayer._tcp".
 */
object RemoteServer {

    /**
     * Tried first; if binding it fails, start falls back to a port chosen by the system.
     */
    const val DEFAULT_PORT = 8765
    const val SERVICE_TYPE = "_enkelplayer._tcp"

    private val main = Handler(Looper.getMainLooper())
    private var started = false
    private lateinit var appContext: Context

    /**
     * Written on the server thread once the socket is bound and read from other threads. It holds
     * DEFAULT_PORT until then.
     */
    @Volatile var port = DEFAULT_PORT
        private set

    // Koden sparas i inställningarna och skapas bara första gången.
    lateinit var pin: String
        private set

    // Fel kod räknas per avsändare: efter MAX_PIN_FAILS i rad vägras den i PIN_LOCK_MS.
    private const val MAX_PIN_FAILS = 5
    private const val PIN_LOCK_MS = 60_000L
    /**
     * Keyed by the sender's address text; the value is (consecutive failures, time of the last
     * failure). Connection threads run in parallel, so every access is synchronized on this map.
     */
    private val pinFails = HashMap<String, Pair<Int, Long>>()

    /** null = rätt kod; annars svaret (401 fel kod, 429 för många fel i rad). */
    private fun pinRefusal(sock: Socket, given: String?): Int? = synchronized(pinFails) {
        val who = sock.inetAddress.hostAddress.orEmpty()
        val (fails, last) = pinFails[who] ?: (0 to 0L)
        val now = System.currentTimeMillis()
        // Example: the fifth wrong code at time t stores (5, t). A request at t+30 s gets 429 even
        // with the right code; one at t+61 s is checked normally again.
        if (fails >= MAX_PIN_FAILS && now - last < PIN_LOCK_MS) return 429
        // A correct code clears the sender's record, so earlier failures no longer count.
        if (given == pin) { pinFails.remove(who); return null }
        // Once a lockout has expired, a wrong code restarts the count at 1 instead of 6, which
        // gives the sender another five tries.
        pinFails[who] = (if (fails >= MAX_PIN_FAILS) 1 else fails + 1) to now
        return 401
    }

    /**
     * Sends 429 with the wait message; any other code gets the wrong-code message.
     */
    private fun refuse(out: java.io.OutputStream, code: Int) = respond(out, code,
        JSONObject().put("error", if (code == 429) "För många fel koder – vänta en minut" else "Fel kod"))

    fun start(context: Context) {
        // Repeat calls return at once, so only one server and one NSD registration are started.
        if (started) return
        started = true
        appContext = context.applicationContext

        val prefs = appContext.getSharedPreferences("prefs", Context.MODE_PRIVATE)
        // The stored code is reused across launches. Only when none is stored is a new one drawn
        // and saved.
        pin = prefs.getString("remote_pin", null) ?: run {
            // nextInt(9000) gives 0..8999, so the code is always in 1000..9999 and always has four
            // digits.
            val fresh = (1000 + SecureRandom().nextInt(9000)).toString()
            prefs.edit().putString("remote_pin", fresh).apply()
            fresh
        }

        thread(name = "remote-server", isDaemon = true) {
            val server = try {
                ServerSocket(DEFAULT_PORT)
            } catch (e: IOException) {
                // Port 0 asks the system for any free port; the real number is read back from
                // localPort just below.
                ServerSocket(0)   // porten upptagen → välj en fri
            }
            port = server.localPort
            // Registration is posted only after port is set, so NSD advertises the port that was
            // actually bound.
            main.post { registerNsd(appContext) }
            Log.i("RemoteServer", "Lyssnar på port $port")

            // The accept loop never ends. A failed accept is skipped and the server keeps
            // listening.
            while (true) {
                val socket = try {
                    server.accept()
                } catch (e: IOException) {
                    continue
                }
                // One daemon thread per connection. Any exception from handle is logged here, and
                // handle's use block has already closed the socket.
                thread(isDaemon = true) {
                    try {
                        handle(socket)
                    } catch (e: Exception) {
                        Log.w("RemoteServer", "Fel", e)
                    }
                }
            }
        }
    }

    /** Första IPv4-adressen (ej loopback) på det aktiva nätverket, annars null. */
    fun localIp(context: Context): String? {
        // Without a connectivity service or link properties for the active network, the result is
        // null.
        val cm = context.getSystemService(ConnectivityManager::class.java) ?: return null
        val link = cm.getLinkProperties(cm.activeNetwork) ?: return null
        return link.linkAddresses
            .map { it.address }
            .firstOrNull { it is Inet4Address && !it.isLoopbackAddress }
            ?.hostAddress
    }

    private fun registerNsd(context: Context) {
        val nsd = context.getSystemService(NsdManager::class.java) ?: return
        val info = NsdServiceInfo().apply {
            // The device model is added to the name, so several TVs on one network show up with
            // different names.
            serviceName = "Enkel Player (${Build.MODEL})"
            serviceType = SERVICE_TYPE
            port = RemoteServer.port
        }
        nsd.registerService(info, NsdManager.PROTOCOL_DNS_SD, object : NsdManager.RegistrationListener {
            override fun onServiceRegistered(i: NsdServiceInfo) {
                Log.i("RemoteServer", "Annonserad som ${i.serviceName}")
            }
            override fun onRegistrationFailed(i: NsdServiceInfo, code: Int) {
                Log.w("RemoteServer", "NSD-registrering misslyckades: $code")
            }
            override fun onServiceUnregistered(i: NsdServiceInfo) {}
            override fun onUnregistrationFailed(i: NsdServiceInfo, code: Int) {}
        })
    }

    // --- HTTP --------------------------------------------------------------

    private fun handle(socket: Socket) { socket.use { sock ->
        sock.soTimeout = 5_000
        // Buffered because readLine pulls one byte per call; without the buffer each call would
        // read from the socket directly.
        val input = BufferedInputStream(sock.getInputStream())
        val out = sock.getOutputStream()

        // Förstaraden: GET /status?pin=1234 HTTP/1.1
        val requestLine = readLine(input) ?: return
        // Only the first two space-separated tokens are used; the HTTP version is ignored.
        val parts = requestLine.split(" ")
        if (parts.size < 2) return
        val method = parts[0]
        val target = parts[1]

        // Rubrikerna fram till tom rad.
        val headers = HashMap<String, String>()
        while (true) {
            val line = readLine(input) ?: return
            // The empty line ends the headers. Names are lowercased so the lookups of
            // "content-length" and "x-pin" match any casing, and lines without a colon after the
            // first character are dropped.
            if (line.isEmpty()) break
            val i = line.indexOf(':')
            if (i > 0) headers[line.substring(0, i).trim().lowercase()] = line.substring(i + 1).trim()
        }

        // A missing, non-numeric or negative length gives 0 and anything above 64000 is cut to
        // 64000. Bytes beyond that are never read.
        val contentLength = (headers["content-length"]?.toIntOrNull() ?: 0).coerceIn(0, 64_000)
        val body = ByteArray(contentLength)
        var read = 0
        // Stops early at end of stream, so read holds the number of bytes that actually arrived.
        // The JSON parsers below decode only those bytes.
        while (read < contentLength) {
            val n = input.read(body, read, contentLength - read)
            if (n < 0) break
            read += n
        }

        // The query is dropped for routing; handlers that need it parse the full target again with
        // Uri.
        val path = target.substringBefore('?')

        // Fjärrkontrollsidan. Rätt kod i adressen räknas som en skanning.
        if (method == "GET" && (path == "/" || path == "/remote")) {
            // A matching code in the query reports a scan, but the page is served either way and a
            // wrong code is not counted as a failure.
            if (Uri.parse(target).getQueryParameter("pin") == pin) Pairing.onScanned(appContext)
            respondBytes(out, 200, "text/html; charset=utf-8", remotePage)
            return
        }

        // Typsnitt ur assets/web/. Kräver ingen kod.
        if (method == "GET" && path.startsWith("/fonts/") && path.endsWith(".woff2")) {
            val name = path.removePrefix("/fonts/")
            // Bara enkla filnamn – ingen sökväg utanför web/.
            val font = if (name.matches(Regex("[a-z]+\\.woff2"))) {
                try { appContext.assets.open("web/$name").use { it.readBytes() } }
                catch (e: IOException) { null }
            } else null
            if (font == null) {
                respond(out, 404, JSONObject().put("error", "Okänd adress"))
            } else {
                // Fonts are cached for a year and marked immutable; JSON replies default to
                // no-store.
                respondBytes(out, 200, "font/woff2", font, "public, max-age=31536000, immutable")
            }
            return
        }

        // Miniatyrer för bevakningarnas träffar; koden skickas i adressen.
        if (method == "GET" && path == "/thumb") {
            val q = Uri.parse(target)
            val url = q.getQueryParameter("u").orEmpty()
            // The query code goes through the same failure counting as the header code, and it is
            // checked before any lookup.
            pinRefusal(sock, q.getQueryParameter("pin"))?.let { refuse(out, it); return }
            // Only an image URL that appears as some watch hit's img is fetched, using that
            // watch's page, and the bitmap is sent as PNG. An empty u or no match ends in 404.
            val bytes = Watches.all()
                .firstOrNull { w -> w.hits.any { it.img == url } }
                ?.page
                ?.let { page -> if (url.isNotEmpty()) Thumbs.get(url, page) else null }
                ?.let { bmp ->
                    ByteArrayOutputStream().use { b ->
                        bmp.compress(Bitmap.CompressFormat.PNG, 100, b)
                        b.toByteArray()
                    }
                }
            if (bytes == null) respond(out, 404, JSONObject().put("error", "Ingen bild"))
            else respondBytes(out, 200, "image/png", bytes, cache = "private, max-age=3600")
            return
        }

        // Allt annat kräver koden i rubriken X-Pin.
        pinRefusal(sock, headers["x-pin"])?.let { refuse(out, it); return }

        if (method == "GET" && path == "/status") {
            // onMain gives null after 5 s without an answer; the handler then returns and the
            // socket closes without any response.
            respond(out, 200, onMain { RemoteHub.status() } ?: return)
            return
        }

        if (method == "GET" && path == "/events") {
            // Långpollning: vänta högst 20 sekunder på en ändring efter `since`.
            val since = Uri.parse(target).getQueryParameter("since")?.toIntOrNull() ?: -1
            // Blocks this connection's thread for up to 20 s. The 5 s socket timeout applies only
            // to reads, so it does not cut this wait short.
            RemoteHub.awaitChange(since, 20_000)
            respond(out, 200, onMain { RemoteHub.status() } ?: return)
            return
        }

        if (method == "POST" && path == "/cmd") {
            if (!RemoteHub.isActive()) {
                respond(out, 409, JSONObject().put("error", "Öppna Enkel Player på TV:n"))
                return
            }
            val cmd = try {
                JSONObject(String(body, 0, read, Charsets.UTF_8))
            } catch (e: Exception) {
                respond(out, 400, JSONObject().put("error", "Ogiltigt kommando")); return
            }
            // Dispatch is queued on the main thread, so the 200 below means the command was
            // accepted, not that it has run.
            main.post { RemoteHub.dispatch(cmd) }
            respond(out, 200, JSONObject().put("ok", true))
            return
        }

        if (method == "GET" && path == "/favorites") {
            respond(out, 200, JSONObject().put("favorites", Favorites.toJson()))
            return
        }

        if (method == "POST" && path == "/favorites") {
            val req = try {
                JSONObject(String(body, 0, read, Charsets.UTF_8))
            } catch (e: Exception) {
                respond(out, 400, JSONObject().put("error", "Ogiltig favorit")); return
            }
            val url = req.optString("url")
            // optString yields an empty string for a missing key, so an absent url also gets 400.
            if (url.isBlank()) {
                respond(out, 400, JSONObject().put("error", "Länk saknas")); return
            }
            if (req.optBoolean("remove")) {
                Favorites.remove(url)
            } else {
                val name = req.optString("name")
                // A blank name is passed on as null.
                Favorites.add(url, name.ifBlank { null })
            }
            respond(out, 200, JSONObject().put("favorites", Favorites.toJson()))
            return
        }

        if (method == "GET" && path == "/watches") {
            respond(out, 200, Watches.toJson())
            return
        }

        if (method == "POST" && path == "/watches") {
            val req = try {
                JSONObject(String(body, 0, read, Charsets.UTF_8))
            } catch (e: Exception) {
                respond(out, 400, JSONObject().put("error", "Ogiltig bevakning")); return
            }
            if (req.optBoolean("check")) {
                // The check is only queued, so the reply carries the list as it was before the
                // check runs.
                main.post { Watches.checkAll() }
            } else if (req.optBoolean("remove")) {
                Watches.remove(req.optString("id"))
            } else {
                val page = req.optString("page")
                val tag = req.optString("tag")
                // Länkarna som TV:n visar för sidan just nu, om någon.
                val seen = linksFromScreen(page)
                if (Watches.add(page, tag, seen) == null) {
                    respond(out, 400, JSONObject().put("error", "Skriv en sida och ett ord"))
                    return
                }
            }
            respond(out, 200, Watches.toJson())
            return
        }

        // Förslag på ord att bevaka, utifrån sidan som visas just nu
        // i webbläsaren på TV:n.
        if (method == "GET" && path == "/watch/suggest") {
            // currentLink is read as a pair: first is the page URL, second is its title.
            val link = onMain { RemoteHub.target()?.currentLink() }
            val page = link?.first
            val links = page?.let { linksFromScreen(it) }
            // 409 when nothing is shown, or when the shown page's links could not be collected.
            if (page == null || links == null) {
                respond(out, 409, JSONObject().put("error", "Öppna sidan i webbläsaren på TV:n först"))
                return
            }
            val tags = JSONArray()
            WatchLogic.suggest(links, page).forEach { s ->
                tags.put(JSONObject().put("tag", s.tag).put("count", s.count))
            }
            val j = JSONObject()
                .put("page", page)
                .put("title", link?.second ?: JSONObject.NULL)
                .put("tags", tags)
            respond(out, 200, j)
            return
        }

        if (method == "GET" && path == "/archives") {
            respond(out, 200, Archives.toJson())
            return
        }

        if (method == "POST" && path == "/archives") {
            val req = try {
                JSONObject(String(body, 0, read, Charsets.UTF_8))
            } catch (e: Exception) {
                respond(out, 400, JSONObject().put("error", "Ogiltigt arkiv")); return
            }
            if (req.optBoolean("pick")) {
                // Vänta högst 3 sekunder på att TV:n tar emot valet.
                if (onMain(3) { RemoteHub.target()?.startArchivePick() } != true) {
                    respond(out, 409, JSONObject().put("error",
                        "Öppna sidan med videorna i TV:ns webbläsare först"))
                    return
                }
            } else if (req.optBoolean("refresh")) {
                main.post { Archives.refreshAll() }
            } else if (req.optBoolean("remove")) {
                Archives.remove(req.optString("id"))
            } else {
                val page = req.optString("page")
                // Fråga TV:n om sidan står framme där.
                val info = if (page.trim().isNotEmpty()) archiveFromScreen(page.trim()) else null
                // A result with no groups means the TV was on the page but found none, including
                // when pageArchive answered null. Only then is 422 sent.
                if (info != null && info.groups.isEmpty()) {
                    respond(out, 422, JSONObject().put("error", appContext.getString(R.string.archive_none_found)))
                    return
                }
                // A blank title from the archive lookup falls back to screenTitle, which asks the
                // main thread again.
                val title = info?.title?.ifBlank { null } ?: screenTitle(page.trim())
                // Only the first group is stored, even when the page offers several.
                val distribution = info?.groups?.firstOrNull()   // första urvalet
                if (Archives.add(page.trim(), title, distribution) == null) {
                    respond(out, 400, JSONObject().put("error", "Skriv adressen till sidan"))
                    return
                }
            }
            respond(out, 200, Archives.toJson())
            return
        }

        respond(out, 404, JSONObject().put("error", "Okänd adress"))
    } }

    /** Vilken titel och vilka urval TV:ns sida visar; null om okänd/annan. */
    private fun archiveFromScreen(page: String): Archives.Found? {
        // The latch is released by the pageArchive callback, or right away when the TV was not
        // asked. found is written on the main thread and read here after the wait.
        val latch = CountDownLatch(1)
        var found: Archives.Found? = null
        var asked = false
        main.post {
            val t = RemoteHub.target()
            val url = t?.currentLink()?.first
            // Both URLs are normalized before comparing, so small differences in how the address
            // was typed still match the shown page.
            if (t != null && url != null && UrlInput.normalize(url) == UrlInput.normalize(page)) {
                asked = t.pageArchive { info ->
                    found = info ?: Archives.Found("", emptyList())   // inget svar → tomt fynd
                    latch.countDown()
                }
            }
            // Covers a missing target, another page being shown, and pageArchive returning false,
            // so the caller does not sit out the full 8 s.
            if (!asked) latch.countDown()
        }
        // A callback arriving after 8 s is too late: null is returned and the archive is then
        // added without a group.
        latch.await(8, TimeUnit.SECONDS)
        return found
    }

    /** Sidans titel om TV:ns webbvy står på den; annars null. */
    private fun screenTitle(page: String): String? {
        val link = onMain { RemoteHub.target()?.currentLink() } ?: return null
        return if (UrlInput.normalize(link.first) == UrlInput.normalize(page)) link.second else null
    }

    /** Kör [ask] på huvudtråden, där skärmens vyer och spelare bor, och väntar högst [seconds]
     *  sekunder på svaret; null utan svar. */
    private fun <T> onMain(seconds: Long = 5, ask: () -> T?): T? {
        // Generic helper behind most of the main-thread reads above; the caller blocks until the
        // answer arrives or the wait runs out.
        val latch = CountDownLatch(1)
        var result: T? = null
        // The finally releases the latch even when ask throws, so the caller does not wait out the
        // full timeout.
        main.post { try { result = ask() } finally { latch.countDown() } }
        // The await result is ignored, so a timeout simply returns whatever result holds at that
        // moment, normally null.
        latch.await(seconds, TimeUnit.SECONDS)
        return result
    }

    /** Länkarna på TV:ns webbvy just nu, om den står på [page]; annars null. */
    private fun linksFromScreen(page: String): List<WatchLogic.Link>? {
        val latch = CountDownLatch(1)
        var result: List<WatchLogic.Link>? = null
        main.post {
            val t = RemoteHub.target()
            val url = t?.currentLink()?.first
            // Released at once when there is no target, another page is shown, or pageLinks
            // returns false; otherwise the links callback releases it.
            if (t == null || url == null || UrlInput.normalize(url) != UrlInput.normalize(page)
                || !t.pageLinks { links -> result = links; latch.countDown() }
            ) latch.countDown()
        }
        latch.await(5, TimeUnit.SECONDS)
        return result
    }

    /** Läser en rad till \n utan avslutande \r, högst 8192 tecken. null vid slut utan data. */
    private fun readLine(input: InputStream): String? {
        val sb = StringBuilder()
        // A line longer than 8192 characters comes back cut, and its remainder is read as the next
        // line.
        while (sb.length < 8192) {
            val b = input.read()
            if (b < 0) return if (sb.isEmpty()) null else sb.toString()
            if (b == '\n'.code) return sb.toString().trimEnd('\r')
            // Each byte becomes one char, so non-ASCII UTF-8 in the request line or headers is not
            // decoded as text.
            sb.append(b.toChar())
        }
        return sb.toString()
    }

    private fun respond(out: java.io.OutputStream, code: Int, json: JSONObject) {
        respondBytes(out, code, "application/json; charset=utf-8", json.toString().toByteArray(Charsets.UTF_8))
    }

    private fun respondBytes(
        out: java.io.OutputStream, code: Int, contentType: String, bytes: ByteArray,
        cache: String = "no-store",
    ) {
        // 200 gets the reason phrase "OK" and every other code gets "Error".
        val status = if (code == 200) "OK" else "Error"
        val head = "HTTP/1.1 $code $status\r\n" +
            "Content-Type: $contentType\r\n" +
            "Cache-Control: $cache\r\n" +
            "Access-Control-Allow-Origin: *\r\n" +
            "Content-Length: ${bytes.size}\r\n" +
            "Connection: close\r\n\r\n"
        out.write(head.toByteArray(Charsets.UTF_8))
        out.write(bytes)
        out.flush()
    }

    // lazy: assets är inte tillgängliga förrän en Context finns. Första
    // anropet sker vid första anslutningen, och då är appContext satt.
    private val remotePage: ByteArray by lazy {
        // Read once on first use and kept for the life of the process.
        appContext.assets.open("remote.html").use { it.readBytes() }
    }
}
