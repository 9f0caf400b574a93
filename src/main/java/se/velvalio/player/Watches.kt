/*
 * Keeps a persisted list of watches, each a web page plus a tag, and rechecks those pages by
 * loading them in hidden WebViews and running a script that returns every link with its text,
 * image and context. All state is one JSON array in shared preferences: all() reads it, save()
 * writes it under the object's lock, and every change bumps version and calls the listeners on the
 * main thread. Page checks pass through a one-at-a-time queue, where runNext loads a page and
 * applyResult turns its links into hits through WatchLogic.findHits and stores them. Up to five
 * hits per page are then queued for probeVideo, which opens a hit's first link to see whether it
 * plays media. init must run before anything else because app and the preferences depend on it,
 * and WebViews are created on the main thread.
 */
package se.velvalio.player

import android.annotation.SuppressLint
import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.Toast
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import kotlin.jvm.internal.Ref

/** Bevakningar: spara en sida och ett namn, kolla sidan regelbundet med en dold WebView
 *  och visa det som dyker upp i länkarna. */
object Watches {

    /**
     * One item found on a watched page. key matches the same item across checks, so firstSeen,
     * video and probed can be carried over from the previous hit with that key.
     */
    data class Hit(
        val key: String,
        val title: String,
        val urls: List<String>,  // en eller flera vyer (samma spelning med flera kameror/bilder)
        val firstSeen: Long,  // när den först dök upp (ms); 0 = okänt
        val img: String = "",  // omslagsbild, tom om sidan inte hade någon
        val info: String = "",  // stream-information från sidan ("18:30 · Tisdag · Division 2"), tom om sidan inte hade någon
        val start: Int = -1,  // starttid i minuter sen midnatt om sidan angav den, annars -1
        val video: Boolean? = null,  // hittades en spelare när sidan öppnades: null = vet inte än
        val probed: Long = 0  // när video senast kollades, så att sidan inte öppnas om och om
    ) {
        /**
         * Formats minutes since midnight as HH:mm, for example start 1110 gives 1110/60 = 18 and
         * 1110%60 = 30, so "18:30"; a negative start gives an empty string.
         */
        val startText: String get() = if (start < 0) "" else String.format("%02d:%02d", start / 60, start % 60)

        // Dold: sidan saknade spelare och spelningen är inte kommande.
        fun hiddenNoVideo(): Boolean =
            video == false && status() != WatchLogic.Status.UPCOMING

        /**
         * Computes the current local time as minutes since midnight (18:30 becomes 1110) and lets
         * WatchLogic.status compare it with start, so the result depends on the device clock at
         * the moment of the call.
         */
        fun status(): WatchLogic.Status {
            val now = java.util.Calendar.getInstance()
            return WatchLogic.status(start, now.get(java.util.Calendar.HOUR_OF_DAY) * 60 +
                    now.get(java.util.Calendar.MINUTE))
        }

        /**
         * A hit with firstSeen 0 is never new. Otherwise it is new for NEW_FOR_MS, for example
         * seen 11 hours ago is new and seen 13 hours ago is not.
         */
        fun isNew(now: Long = System.currentTimeMillis()) = firstSeen > 0 && now - firstSeen < NEW_FOR_MS
    }

    /**
     * A saved watch: the page, the tag searched for on it, and the outcome of the latest check.
     * Instances are immutable and replaced through copy() and save().
     */
    data class Watch(
        val id: String,
        val page: String,
        val tag: String,
        val checked: Long = 0,  // senaste kontrollen
        val error: String? = null,  // null = senaste kontrollen lyckades
        val hits: List<Hit> = emptyList(),  // träffarna från senaste kontrollen
        val seen: Map<String, Long> = emptyMap()  // nyckel -> när den först dök upp, så nyheternas tid överlever flera kontroller
    ) {
        val site: String get() = Uri.parse(page).host?.removePrefix("www.") ?: page
    }

    /**
     * Preferences key that holds the whole list as one JSON array string.
     */
    private const val KEY = "watches"
    /**
     * save keeps only the first 30; add puts new watches first, so the oldest ones are dropped
     * beyond this count.
     */
    private const val MAX = 30
    /**
     * 12 × 3,600,000 ms = 43,200,000 ms.
     */
    private const val NEW_FOR_MS = 12 * 3_600_000L  // en spelning räknas som ny tolv timmar efter att den dök upp
    /**
     * 5 × 60,000 ms = 300,000 ms.
     */
    internal const val INTERVAL_MS = 5 * 60_000L  // hur ofta alla bevakningar kollas
    internal const val SETTLE_MS = 4_000L  // väntetid efter sidladdning innan länkarna läses
    /**
     * Posted for every hidden page load; when it fires, the page either gets its script run or the
     * load ends with an error.
     */
    private const val LOAD_TIMEOUT_MS = 30_000L

    // Adresser till ljud- och videofiler och strömmar
    internal val MEDIA = Regex("\\.(m3u8|mpd|ts|m4s|mp4|webm|mp3|aac|m4a)(\\?|#|\$)", RegexOption.IGNORE_CASE)

    /**
     * Application context set by init; any read before init throws
     * UninitializedPropertyAccessException because the property is lateinit.
     */
    internal lateinit var app: Context
    /**
     * Main-thread handler used for WebViews, timeouts, listener calls and the check and probe
     * queues.
     */
    internal val main = Handler(Looper.getMainLooper())
    // Webbvyer kan bara skapas på huvudtråden, och på en webbvy kör bara en sak i taget
    // så den här kön kollar bevakningarna en i taget.
    private val queue = LinkedHashSet<String>()  // sidor att kolla, utan dubbletter
    /**
     * True while a hidden page load from runNext is in progress; it is cleared only in the
     * loadLinks callback.
     */
    private var busy = false

    /**
     * Guarded by its own lock rather than the object lock, so adding a listener never waits on a
     * preferences read.
     */
    private val listeners = mutableListOf<() -> Unit>()
    /**
     * Lets a reader tell whether the list changed since it last looked, without comparing
     * contents.
     */
    @Volatile var version = 0  // ökar vid varje ändring av listan
        private set
    /**
     * Set by checkAll and read by checkIfStale; it starts at 0, so the first checkIfStale always
     * runs a check.
     */
    internal var lastRun = 0L  // senaste alla-kollens början
        private set

    /**
     * Stores the application context, not the caller's, so the object can outlive an Activity.
     */
    fun init(context: Context) {
        app = context.applicationContext
        // Kollas varje minut; alla bevakningar kontrolleras när INTERVAL_MS gått (WatchesInitRunnable)
        main.postDelayed(WatchesInitRunnable(), 60_000)
    }

    /**
     * Shares the object lock with save and applyResult, so a read-modify-write inside
     * synchronized(this) sees no other writer in between.
     */
    @Synchronized
    fun all(): List<Watch> {
        // A missing key gives "[]"; a stored string that is not a JSON array gives an empty list
        // rather than an exception.
        val arr = try { JSONArray(prefs().getString(KEY, "[]")) } catch (_: Exception) { JSONArray() }
        // Entries that are not objects, or that fromJson rejects for a blank page or tag, are
        // skipped.
        return (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.let { o -> fromJson(o) } }
    }

    /** Spara en bevakning och kolla sidan i bakgrunden, eller använd [links] om de redan är lästa.
     *  null om namnet saknas eller länken inte är en webbadress; finns bevakningen redan returneras den. */
    fun add(page: String, rawTag: String, links: List<WatchLogic.Link>? = null): Watch? {
        // The tag is normalized and cut to 40 characters before the duplicate check, so two raw
        // tags that normalize alike count as the same watch.
        val tag = WatchLogic.normalizeTag(rawTag).take(40)
        val url = UrlInput.normalize(page.trim())
        // Rejects an empty tag and any address that does not begin with "http" after
        // UrlInput.normalize.
        if (tag.isEmpty() || !url.startsWith("http")) return null
        val watch = synchronized(this) {
            val list = all()
            // The return here leaves add itself, not only the lambda, so an existing page and tag
            // pair is returned without saving, notifying or checking again.
            list.firstOrNull { it.page == url && it.tag == tag }?.let { return it }
            // The id is the current time in milliseconds written in base 36; the new watch goes
            // first in the saved list.
            Watch(System.currentTimeMillis().toString(36), url, tag).also { save(listOf(it) + list) }
        }
        notifyChanged()
        // Posted to the main thread because check may create a WebView and both paths change the
        // queues. When links are already given, no page is loaded and they are stored directly.
        main.post { if (links != null) applyResult(url, links, null) else check(url) }
        return watch
    }

    /**
     * An unknown id saves the list unchanged and still notifies listeners.
     */
    fun remove(id: String) {
        synchronized(this) { save(all().filterNot { it.id == id }) }
        notifyChanged()
    }

    /**
     * Counts every stored hit that isNew, including hits that visibleHits hides for lacking video.
     */
    fun newCount(): Int {
        val now = System.currentTimeMillis()
        return all().sumOf { w -> w.hits.count { it.isNew(now) } }
    }

    /**
     * The lock is the listeners list, separate from the object lock used for preferences.
     */
    fun addListener(l: () -> Unit) = synchronized(listeners) { listeners.add(l) }
    fun removeListener(l: () -> Unit) = synchronized(listeners) { listeners.remove(l) }

    /**
     * Called after each stored change, outside synchronized(this).
     */
    private fun notifyChanged() {
        version++
        RemoteHub.touch()
        // Listeners are copied under their lock and then called on the main thread, so a listener
        // can add or remove listeners without changing the list being iterated.
        val ls = synchronized(listeners) { listeners.toList() }
        main.post { ls.forEach { it() } }
    }

    /**
     * Callers hold the object lock. apply() writes to disk later, but the preferences object
     * returns the new string to the next all() at once.
     */
    private fun save(list: List<Watch>) {
        val arr = JSONArray()
        // Anything past MAX is dropped here, so the cap holds no matter which path saved.
        list.take(MAX).forEach { arr.put(toJson(it)) }
        prefs().edit().putString(KEY, arr.toString()).apply()
    }

    private fun prefs() = app.getSharedPreferences("prefs", Context.MODE_PRIVATE)

    /**
     * Serializes one watch in the shape fromJson reads; null fields are written as JSONObject.NULL
     * so that fromJson can tell them apart with isNull.
     */
    private fun toJson(w: Watch): JSONObject {
        val o = JSONObject()
            .put("id", w.id).put("page", w.page).put("tag", w.tag).put("checked", w.checked)
            .put("error", w.error ?: JSONObject.NULL)
        val hits = JSONArray()
        for (h in w.hits) hits.put(
            JSONObject().put("key", h.key).put("title", h.title)
                .put("first", h.firstSeen).put("urls", JSONArray(h.urls))
                .put("img", h.img).put("info", h.info).put("start", h.start)
                .put("video", h.video ?: JSONObject.NULL).put("probed", h.probed)
        )
        // Hits are stored with their short JSON names ("first" for firstSeen).
        o.put("hits", hits)
        // The seen map becomes a plain object from key to milliseconds.
        val seen = JSONObject()
        for ((k, v) in w.seen) seen.put(k, v)
        return o.put("seen", seen)
    }

    /**
     * Returns null for entries without a page or tag, which makes all() drop them. Other missing
     * fields fall back to the Watch and Hit defaults.
     */
    private fun fromJson(o: JSONObject): Watch? {
        val page = o.optString("page").takeIf { it.isNotBlank() } ?: return null
        val tag = o.optString("tag").takeIf { it.isNotBlank() } ?: return null
        // A watch without a "hits" array loads with no hits.
        val arr = o.optJSONArray("hits")
        val hits = if (arr == null) emptyList() else (0 until arr.length()).mapNotNull { i ->
            val h = arr.optJSONObject(i) ?: return@mapNotNull null
            val ua = h.optJSONArray("urls")
            // A hit with no "urls" array gets an empty list, and such hits are dropped on the next
            // line.
            val urls = if (ua != null) (0 until ua.length()).map { ua.getString(it) } else emptyList()
            // Every loaded hit has at least one URL, which queueProbe relies on when it takes
            // urls.first().
            if (urls.isEmpty()) null
            else Hit(h.optString("key"), h.optString("title"), urls, h.optLong("first"),
                h.optString("img"), h.optString("info"), h.optInt("start", -1),
                h.takeIf { !it.isNull("video") && it.has("video") }?.optBoolean("video"),
                h.optLong("probed"))
        }
        // Missing "seen" gives an empty map; each value is read with optLong, so a non-numeric
        // value becomes 0.
        val seen = HashMap<String, Long>()
        o.optJSONObject("seen")?.let { s -> s.keys().forEach { seen[it] = s.optLong(it) } }
        // A blank id falls back to page plus tag. An error stored as JSON null or as a blank
        // string both load as null.
        return Watch(o.optString("id").ifBlank { page + tag }, page, tag, o.optLong("checked"),
            if (o.isNull("error")) null else o.optString("error").takeIf { it.isNotBlank() }, hits, seen)
    }

    // --- kontroll ---

    /** Kolla alla bevakade sidor, varje sida en gång. */
    fun checkAll() {
        // lastRun is taken before any page loads, so it marks the start of the round and not its
        // end.
        lastRun = System.currentTimeMillis()
        // Several watches of one page share a single load, since applyResult updates every watch
        // with that page.
        all().map { it.page }.distinct().forEach { check(it) }
    }

    /** Kolla bara om det var ett tag sen. */
    fun checkIfStale() {
        // Uses a one-minute threshold rather than INTERVAL_MS, so calls less than a minute after
        // the last round do nothing.
        if (System.currentTimeMillis() - lastRun >= 60_000L) checkAll()
    }

    /**
     * Adding a page that is already queued leaves it in its old place; pages are loaded in the
     * order they were first queued.
     */
    private fun check(page: String) {
        queue.add(page)
        runNext()
    }

    /**
     * Only one hidden page load runs at a time. Each callback stores its result, clears busy and
     * starts the next queued page, until the queue is empty.
     */
    private fun runNext() {
        if (busy) return
        val page = queue.firstOrNull() ?: return
        queue.remove(page)
        busy = true
        // The page is removed from the queue before loading, so it can be queued again while it is
        // still being read.
        loadLinks(page) { links, error ->
            applyResult(page, links, error)
            busy = false
            runNext()
        }
    }

    /** Sparar det som lästes från [page] i alla bevakningar av sidan. links == null: sidan kunde inte läsas. */
    fun applyResult(page: String, links: List<WatchLogic.Link>?, error: String?) {
        // now serves as both the check time and the firstSeen of newly found hits, which is how
        // fresh hits are recognized below.
        val now = System.currentTimeMillis()
        val fresh = mutableListOf<Pair<String, Hit>>()
        synchronized(this) {
            // Watches of other pages pass through unchanged. A failed read keeps the old hits and
            // only sets error, with a default message when none is given.
            val updated = all().map { w ->
                if (w.page != page) w
                else if (links == null) w.copy(error = error ?: "Kunde inte läsa sidan")
                else {
                    // Vid första kontrollen räknas inget som nytt
                    val first = w.checked == 0L
                    // Previous hits by key, used to carry video and probed over into the new hit
                    // list.
                    val old = w.hits.associateBy { it.key }
                    val hits = WatchLogic.findHits(w.tag, links).map { h ->
                        val firstSeen = w.seen[h.key] ?: if (first) 0L else now
                        // Hits absent from old start with video null and probed 0, so queueProbe
                        // will accept them.
                        val prev = old[h.key]
                        val hit = Hit(h.key, h.title, h.urls, firstSeen, h.img, h.info, h.start,
                            prev?.video, prev?.probed ?: 0L)
                        // Only hits stamped now in this call count as fresh, so they are the only
                        // ones announced in the toast.
                        if (firstSeen == now) fresh.add(w.tag to hit)
                        hit
                    }
                    // New times override the old ones for the same key. The map is then sorted by
                    // most recent time and cut to 300, so the oldest and the 0 entries go first.
                    val seen = (w.seen + hits.associate { it.key to it.firstSeen }).entries
                        .sortedByDescending { it.value }.take(300).associate { it.key to it.value }
                    w.copy(checked = now, error = null, hits = hits, seen = seen)
                }
            }
            // The list is saved before the probes are queued; probes read back from all() later.
            save(updated)
            // For each watch of this page, at most five hits in display order (new first) are
            // offered to queueProbe, which may still skip them.
            updated.filter { it.page == page }.forEach { w ->
                sortedHits(w, now).take(5).forEach { queueProbe(w, it, now) }
            }
        }
        // Listeners hear of the change after the lock is released.
        notifyChanged()
        // Posted so the probe queue starts on the main thread; runProbe does nothing while a probe
        // is already running.
        main.post { runProbe() }
        // With three fresh hits, the toast names the tag and title of the first and adds
        // watch_new_more with the number 2.
        if (fresh.isNotEmpty() && RemoteHub.isActive()) {
            val (tag, hit) = fresh.first()
            val more = if (fresh.size > 1) app.getString(R.string.watch_new_more, fresh.size - 1) else ""
            Toast.makeText(app, app.getString(R.string.watch_new_toast, tag, hit.title) + more,
                Toast.LENGTH_LONG).show()
        }
    }

    /**
     * The script ends with JSON.stringify, and evaluateJavascript hands back that value
     * JSON-encoded once more. So the result is first read as a string literal and then parsed as
     * an array of [url, text, image, context].
     */
    fun parseLinks(result: String): List<WatchLogic.Link> = try {
        // The cast throws unless the result is a JSON string; that and any parse error give an
        // empty list.
        val s = org.json.JSONTokener(result).nextValue() as String
        val arr = JSONArray(s)
        (0 until arr.length()).mapNotNull { i ->
            val e = arr.optJSONArray(i) ?: return@mapNotNull null
            // Missing positions in a row become empty strings through optString.
            WatchLogic.Link(e.optString(0), e.optString(1), e.optString(2), e.optString(3))
        }
    } catch (_: Exception) { emptyList() }

    /** Läser adress, rubrik, bild och text för varje länk på sidan med en dold WebView. */
    private fun loadLinks(page: String, done: (List<WatchLogic.Link>?, String?) -> Unit) {
        // A null script result stays null, which makes applyResult record an error instead of
        // replacing the hits.
        loadScript(page, LINKS_JS) { result, error ->
            done(result?.let { parseLinks(it) }, error)
        }
    }

    /** [js] ska skapa en sträng (JSON.stringify). WebViewn, inställningarna och larmet
     *  om en sida inte svarar sköts här, det ser likadant ut för alla. */
    @SuppressLint("SetJavaScriptEnabled")
    fun loadScript(
        page: String,
        js: String,
        done: (String?, String?) -> Unit,
    ) {
        // When the WebView cannot be built, done runs at once in the caller's stack with a null
        // result.
        val wv = try {
            WebView(app)
        } catch (_: Exception) {
            return done(null, "Webbläsaren saknas")
        }
        // Shared flags for the client, the timeout and the finish helpers: finished means the load
        // has ended, and collected means the script has already been started.
        val finished = Ref.BooleanRef()
        val collected = Ref.BooleanRef()
        val failed = Ref.BooleanRef()
        // The timeout refers to itself (finish removes it), so it is held in a Ref.
        val timeout = Ref.ObjectRef<Runnable>()
        // Built before the client and posted below; timeout.element is also the Runnable that
        // endLoad removes.
        timeout.element = WatchesLoadScriptTimeout(wv, collected, finished, failed, js, timeout, done)
        // Images are blocked, no cache is used, and media waits for a user gesture, so a hidden
        // load does not play anything.
        wv.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            mediaPlaybackRequiresUserGesture = true
            blockNetworkImage = true
            cacheMode = WebSettings.LOAD_NO_CACHE
        }
        // Datorns sidor byggs utifrån fönstrets bredd: ett smalt fönster ger mobilsidan.
        wv.layout(0, 0, 1280, 2000)
        wv.webViewClient = WatchesLoadScriptClient(collected, finished, failed, wv, js, timeout, done)
        // The timeout starts before loadUrl, so a page that never reports progress still ends
        // after LOAD_TIMEOUT_MS.
        main.postDelayed(timeout.element, LOAD_TIMEOUT_MS)
        wv.loadUrl(page)
    }

    // This guard ensures a hidden view's load ends exactly once, whichever of the timeout, the
    // script or a crash comes first; false when it had ended already. The view is destroyed in a
    // later message, not inside its own callback.
    private fun endLoad(finished: Ref.BooleanRef, timeout: Ref.ObjectRef<Runnable>, wv: WebView): Boolean {
        // Only the first caller gets true and goes on to call done; any later timeout, script
        // result or failure is ignored.
        if (finished.element) return false
        finished.element = true
        // Removes the pending timeout so it cannot fire after the load has ended.
        main.removeCallbacks(timeout.element)
        // Destroying the view inside its own callback is avoided by posting it, and errors while
        // stopping or destroying are swallowed.
        main.post { try { wv.stopLoading(); wv.destroy() } catch (_: Exception) { } }
        return true
    }

    /**
     * Reports a result or error to done once, through endLoad.
     */
    internal fun loadScriptFinish(
        finished: Ref.BooleanRef, timeout: Ref.ObjectRef<Runnable>, done: (String?, String?) -> Unit,
        wv: WebView, result: String?, error: String?,
    ) {
        if (endLoad(finished, timeout, wv)) done(result, error)
    }

    /**
     * Starts the script at most once per load; it does nothing after a failure or after the load
     * has ended.
     */
    internal fun loadScriptCollect(
        collected: Ref.BooleanRef, finished: Ref.BooleanRef, failed: Ref.BooleanRef, wv: WebView,
        js: String, timeout: Ref.ObjectRef<Runnable>, done: (String?, String?) -> Unit,
    ) {
        // Both the timeout and the client may try to collect, so the flags decide which of them
        // actually runs the script.
        if (collected.element || finished.element || failed.element) return
        collected.element = true
        // The script's value arrives as the result with a null error; finishing still goes through
        // endLoad.
        wv.evaluateJavascript(js) { loadScriptFinish(finished, timeout, done, wv, it, null) }
    }

    /**
     * WebView progress runs from 0 to 100. Above 10 the page is treated as partly loaded and its
     * links are read anyway; at 10 or below the load ends with a "did not respond" error.
     */
    internal fun loadScriptTimeout(
        wv: WebView, collected: Ref.BooleanRef, finished: Ref.BooleanRef, failed: Ref.BooleanRef,
        js: String, timeout: Ref.ObjectRef<Runnable>, done: (String?, String?) -> Unit,
    ) {
        if (wv.progress > 10) loadScriptCollect(collected, finished, failed, wv, js, timeout, done)
        else loadScriptFinish(finished, timeout, done, wv, null, "Sidan svarade inte")
    }

    /**
     * A page script that gathers every http link as [href, text, image, context], up to 3000
     * links, and adds iframe sources with their titles. For images and context it climbs at most
     * four ancestors and stops where an ancestor holds more than three distinct links or looks
     * like a list of rows, so data from neighbouring rows is not picked up. Images skip 1×1 pixels
     * and data: addresses and are made absolute; text is cut to 160 characters and context to 300,
     * with parts joined by " · ".
     */
    const val LINKS_JS = """
        (function () {
          function clean(s) { return (s || '').replace(/\s+/g, ' ').trim(); }
          // Antal olika länkar i ett element: fler än tre = en lista, inte en rad
          // En lista med rader: syskon till raden länken står i som länkar någon annanstans, antingen minst två
          // eller ett med samma klass (user-item bredvid user-item). Flera länkar till samma adress i en rad
          // (avatar, namn, "mer") och kameralänkar bredvid varandra är ingen lista.
          function isList(el, a) {
            var mine = null, other = [];
            for (var c = el.firstElementChild; c; c = c.nextElementSibling) {
              if (c.contains(a)) { mine = c; continue; }
              if (c.tagName === 'A') continue;
              var ls = c.querySelectorAll('a[href]');
              for (var i = 0; i < ls.length; i++) if (ls[i].href !== a.href) { other.push(c); break; }
            }
            if (other.length > 1) return true;
            return other.length === 1 && !!mine && !!mine.className && other[0].className === mine.className;
          }
          function hrefs(el) { var seen = {}, n = 0; el.querySelectorAll('a[href]').forEach(function (x) { if (!seen[x.href]) { seen[x.href] = 1; n++; } }); return n; }
          function srcOf(im, deep) {
            var s = '';
            if (im.tagName === 'IMG') {
              if ((im.getAttribute('width') === '1') || (im.getAttribute('height') === '1')) return '';
              s = im.getAttribute('data-src') || im.getAttribute('data-lazy-src') || im.getAttribute('data-original') || im.currentSrc || im.getAttribute('src') || '';
              if (!s && im.getAttribute('srcset')) s = im.getAttribute('srcset').split(',')[0].trim().split(' ')[0];
            }
            if (!s) { var m = (im.getAttribute('style') || '').match(/url\(["']?([^"')]+)/); if (m) s = m[1]; }
            // Bakgrundsbild från sidans CSS (vanligt för avatarer och loggor)
            if (!s && deep) { var bg = getComputedStyle(im).backgroundImage || ''; var m2 = bg.match(/url\(["']?([^"')]+)/); if (m2) s = m2[1]; }
            if (!s || s.indexOf('data:') === 0) return '';
            try { return new URL(s, location.href).href; } catch (e) { return ''; }
          }
          var HINT = ['avatar', 'logo', 'thumb', 'profile', 'picture', 'poster', 'cover', 'channel-image', 'streamer']
            .map(function (w) { return '[class*="' + w + '" i], [id*="' + w + '" i]'; }).join(', ');
          // Närmaste bild: i länken, annars på raden. Har en nivå flera bilder och andra länkar hör de till andra rader.
          function imgOf(a) {
            var el = a;
            for (var k = 0; k < 4 && el && el !== document.body; k++) {
              if (k > 0 && (hrefs(el) > 3 || isList(el, a))) break;
              // Först element som heter något med avatar, logga, miniatyr eller profil (t.ex. user-item__avatar)
              var hinted = el.querySelectorAll(HINT);
              if (k > 0 && hinted.length > 1 && hrefs(el) > 1) break;
              for (var h = 0; h < hinted.length; h++) {
                var u = srcOf(hinted[h], true);
                if (!u) { var inner = hinted[h].querySelector('img'); if (inner) u = srcOf(inner, true); }
                if (u) return u;
              }
              var ims = el.querySelectorAll('img, [style*="background-image"]');
              if (k > 0 && ims.length > 1 && hrefs(el) > 1) break;
              for (var j = 0; j < ims.length; j++) { var u2 = srcOf(ims[j]); if (u2) return u2; }
              el = el.parentElement;
            }
            return '';
          }
          // Element med information om strömmen, t.ex. user-item__playing (starttid, division), status, tid, kategori.
          // Bara de innersta (utan sådana element i sig) och korta, så att det blir uppgifter och inte hela kort.
          var INFO = ['playing', 'status', 'meta', 'time', 'date', 'subtitle', 'desc', 'detail', 'category', 'division', 'league', 'viewers', 'schedule', 'start']
            .map(function (w) { return '[class*="' + w + '" i]'; }).join(', ');
          function infoTexts(root, skip) {
            var out = [];
            root.querySelectorAll(INFO).forEach(function (e) {
              if (e.querySelector(INFO) || (skip && e.contains(skip))) return;
              var s = clean(e.innerText || e.textContent);
              if (s && s.length <= 120 && out.indexOf(s) < 0) out.push(s);
            });
            return out;
          }
          // Länkens text utan informationselementen (när länken omsluter hela kortet)
          function linkText(a) {
            if (!a.querySelector(INFO)) return clean(a.innerText || a.textContent || a.getAttribute('title') || a.getAttribute('aria-label'));
            var c = a.cloneNode(true);
            c.querySelectorAll(INFO).forEach(function (e) { e.remove(); });
            return clean(c.textContent || a.getAttribute('title') || a.getAttribute('aria-label'));
          }
          // Texten på raden: först informationselement i länken eller på raden, annars närmaste nivå som säger mer än länken
          function ctxOf(a, t) {
            var own = infoTexts(a);
            if (own.length) return own.join(' · ').slice(0, 300);
            var el = a;
            for (var j = 0; j < 4 && el.parentElement && el.parentElement !== document.body; j++) {
              el = el.parentElement;
              if (hrefs(el) > 3 || isList(el, a)) break;
              var found = infoTexts(el, a).filter(function (s) { return s !== t; });
              if (found.length) return found.join(' · ').slice(0, 300);
            }
            el = a;
            for (var k = 0; k < 4 && el.parentElement && el.parentElement !== document.body; k++) {
              el = el.parentElement;
              if (hrefs(el) > 3 || isList(el, a)) break;
              var s = clean(el.innerText || el.textContent);
              if (s.length > 400) break;
              if (s.length >= t.length + 8) return s.slice(0, 300);
            }
            return '';
          }
          var out = [];
          var as = document.querySelectorAll('a[href]');
          for (var i = 0; i < as.length && out.length < 3000; i++) {
            var a = as[i], h = a.href;
            if (!h || h.indexOf('http') !== 0) continue;
            var t = linkText(a).slice(0, 160);
            out.push([h, t, imgOf(a), ctxOf(a, t)]);
          }
          document.querySelectorAll('iframe[src]').forEach(function (f) {
            if (f.src && f.src.indexOf('http') === 0) out.push([f.src, f.title || '', '', '']);
          });
          return JSON.stringify(out);
        })();
    """

    // --- gömda videor: har sidan en spelare? ---

    private const val REPROBE_MS = 4 * 60_000L  // så ofta kollas videon om på nytt

    /**
     * Wait after a probe page loads before it is asked for a player; it is two seconds longer than
     * SETTLE_MS.
     */
    internal const val PROBE_SETTLE_MS = 6_000L  // väntetid efter sidladdning innan sidan frågas om en spelare
    // Sidorna öppnas en och en, varje öppning är en hel sidladdning i en dold webbvy.
    private val probeQueue = LinkedHashMap<String, Triple<String, String, String>>()  // id|nyckel -> (watchId, key, url)
    /**
     * True while one probe page load is in progress; only the probeVideo callback clears it.
     */
    private var probing = false

    /**
     * Skips hits that are known to play or still upcoming, and hits probed less than REPROBE_MS
     * ago. A hit with probed 0 always passes this time check.
     */
    private fun queueProbe(w: Watch, h: Hit, now: Long) {
        if (h.video == true || h.status() == WatchLogic.Status.UPCOMING) return
        if (now - h.probed < REPROBE_MS) return
        // The "watchId|key" map key makes a requeued hit replace its entry instead of adding a
        // second one. At 20 queued entries nothing more is added, not even an update to an
        // existing key.
        if (probeQueue.size < 20) probeQueue["${w.id}|${h.key}"] = Triple(w.id, h.key, h.urls.first())
    }

    /**
     * Runs one probe at a time. Each result restarts runProbe, until the queue is empty.
     */
    private fun runProbe() {
        if (probing) return
        val (id, entry) = probeQueue.entries.firstOrNull() ?: return
        // The entry is removed before probing, so the same hit can be queued again while it is
        // being probed.
        probeQueue.remove(id)
        probing = true
        val (watchId, key, url) = entry
        // Only the hit's first URL is opened.
        probeVideo(url) { video ->
            synchronized(this) {
                // The list is read again here because it may have changed during the load; a watch
                // or hit removed meanwhile is just not matched.
                save(all().map { w ->
                    if (w.id != watchId) w else w.copy(hits = w.hits.map { h ->
                        if (h.key != key) h else h.copy(video = video ?: h.video, probed = System.currentTimeMillis())
                    })
                })
            }
            // The hit's video flag is updated before listeners are told, so they see the new
            // value.
            notifyChanged()
            probing = false
            runProbe()
        }
    }

    // Sidor som spelar direkt: <video> eller en spelarram.
    private const val VIDEO_JS = """
        (function () {
          if (document.querySelector('video, video source')) return 'video';
          var fs = document.querySelectorAll('iframe');
          for (var i = 0; i < fs.length; i++) {
            var f = fs[i], s = (f.src || '') + ' ' + (f.getAttribute('allow') || '');
            if (f.hasAttribute('allowfullscreen') || /autoplay|fullscreen|player|embed|stream|video|live|hls/i.test(s)) return 'iframe';
          }
          return '';
        })();
    """

    /** Öppnar länken i en dold webbvy och frågar sidan själv om den har en spelare.
     *  null = sidan svarade inte. */
    @SuppressLint("SetJavaScriptEnabled")
    private fun probeVideo(url: String, done: (Boolean?) -> Unit) {
        // When the WebView cannot be built, done gets null at once, and runProbe then stores only
        // a new probed time.
        val wv = try { WebView(app) } catch (_: Exception) { return done(null) }
        // Sätts när sidan begär en mediefil; en gång sedd räknas den.
        val seen = java.util.concurrent.atomic.AtomicBoolean()
        val finished = Ref.BooleanRef()
        val timeout = Ref.ObjectRef<Runnable>()
        // At timeout, a page with progress above 10 is still inspected; otherwise the result is
        // null, meaning no answer.
        timeout.element = Runnable {
            if (wv.progress > 10) probeVideoInspect(finished, seen, wv, timeout, done)
            else probeVideoFinish(finished, timeout, done, wv, null)
        }
        wv.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            mediaPlaybackRequiresUserGesture = true
            blockNetworkImage = true
            cacheMode = WebSettings.LOAD_NO_CACHE
        }
        // A desktop-width viewport like loadScript's, but 720 pixels tall.
        wv.layout(0, 0, 1280, 720)
        wv.webViewClient = WatchesProbeVideoClient(finished, seen, wv, timeout, done)
        // Uses the same 30-second limit as page checks.
        main.postDelayed(timeout.element, LOAD_TIMEOUT_MS)
        wv.loadUrl(url)
    }

    /**
     * Reports found to done once, through endLoad, which also destroys the view.
     */
    internal fun probeVideoFinish(
        finished: Ref.BooleanRef, timeout: Ref.ObjectRef<Runnable>, done: (Boolean?) -> Unit,
        wv: WebView, found: Boolean?,
    ) {
        // found is true, false or null; runProbe keeps the earlier video value when it is null.
        if (endLoad(finished, timeout, wv)) done(found)
    }

    internal fun probeVideoInspect(
        finished: Ref.BooleanRef, seen: java.util.concurrent.atomic.AtomicBoolean, wv: WebView,
        timeout: Ref.ObjectRef<Runnable>, done: (Boolean?) -> Unit,
    ) {
        // Returns quietly when the load has already ended, so late callbacks do nothing.
        if (finished.element) return
        // A media request seen during loading is enough, so the script is not run.
        if (seen.get()) return probeVideoFinish(finished, timeout, done, wv, true)
        // The script returns 'video', 'iframe' or '', and evaluateJavascript JSON-encodes it, so
        // '' arrives as "" of length 2. Anything longer means a player was found; a null result
        // counts as none.
        wv.evaluateJavascript(VIDEO_JS) { probeVideoFinish(finished, timeout, done, wv, seen.get() || it != null && it.length > 2) }
    }

    // --- för fjärren ---

    @Throws(JSONException::class)
    fun toJson(): JSONObject {
        // One timestamp for the whole export, so isNew agrees with the sort order of every hit.
        val now = System.currentTimeMillis()
        // Times are exported as HH:mm on the device clock; 0 timestamps become JSON null instead.
        val fmt = SimpleDateFormat("HH:mm", Locale("sv", "SE"))
        // version lets the receiver compare exports.
        val o = JSONObject().put("version", version)
        val arr = JSONArray()
        for (w in all()) {
            // noVideo counts the hits left out of the hits array below, as visibleHits does.
            val wo = JSONObject().put("id", w.id).put("page", w.page).put("site", w.site).put("tag", w.tag)
                .put("checked", if (w.checked > 0) fmt.format(Date(w.checked)) else JSONObject.NULL)
                .put("error", w.error ?: JSONObject.NULL)
                .put("noVideo", w.hits.count { it.hiddenNoVideo() })
            val hits = JSONArray()
            // Same order and filter as visibleHits: new hits first, hits without a player and not
            // upcoming left out.
            for (h in sortedHits(w, now).filterNot { it.hiddenNoVideo() }) {
                // start is only sent as text when the page gave a start time.
                val ho = JSONObject().put("title", h.title).put("new", h.isNew(now))
                    .put("img", h.img).put("info", h.info)
                    .put("start", if (h.start >= 0) h.startText else JSONObject.NULL)
                    .put("first", if (h.firstSeen > 0) fmt.format(Date(h.firstSeen)) else JSONObject.NULL)
                // One link per URL. They are labelled "Kamera 1", "Kamera 2", and so on only when
                // a hit has several views; a single URL gets an empty label.
                val links = JSONArray()
                h.urls.forEachIndexed { i, u ->
                    links.put(JSONObject().put("url", u)
                        .put("label", if (h.urls.size > 1) "Kamera ${i + 1}" else "")
                        .put("mode", if (Favorites.Favorite("", u).isMedia) "play" else "browse"))
                }
                // The links array is attached to each hit object before it is added.
                hits.put(ho.put("links", links))
            }
            // Watches are exported in stored order, newest added first.
            arr.put(wo.put("hits", hits))
        }
        // The top-level object holds version and the watches array.
        return o.put("watches", arr)
    }

    /** Träffarna som visas, och hur många som döljs för att sidan saknade spelare. */
    fun visibleHits(w: Watch, now: Long = System.currentTimeMillis()): Pair<List<Hit>, Int> {
        // Returns the visible hits and how many were hidden, for example five sorted hits with two
        // hidden give the three others and 2.
        val sorted = sortedHits(w, now)
        val shown = sorted.filterNot { it.hiddenNoVideo() }
        return shown to sorted.size - shown.size
    }

    /**
     * Sorts on isNew only, true before false. The sort is stable, so hits keep the page's order
     * within each group.
     */
    fun sortedHits(w: Watch, now: Long = System.currentTimeMillis()): List<Hit> =
        w.hits.sortedByDescending { it.isNew(now) }

}
