/*
 * Keeps a list of archive pages, each holding its videos, as one JSON array in SharedPreferences,
 * and finds each page's video list by running injected JavaScript through Watches.loadScript. add
 * stores or updates an archive and, when no list was chosen, posts a refresh. refresh and runNext
 * hand queued pages to the script one at a time, and applyResult passes each reply through parse,
 * pick and merge before saving it. Every saved change bumps version and posts the listeners on the
 * main thread. init must run before any call that reads or writes preferences, because app is
 * lateinit.
 */
package se.velvalio.player

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener

/**
 * Arkiv: sidor med flera videor. Sidan läses in via [Watches.loadScript], ett skript hittar listan
 * med videor och den sparas som arkiv. Vid senare kontroller märks nya videor.
 */
object Archives {

    /** Alla arkiv som JSON, med läsbar tid för senaste kontrollen och ny-märkning per video. */
    @Throws(JSONException::class)
    fun toJson(): JSONObject {
        // Day/month and hour:minute in Swedish. A new formatter is made on each call, so no
        // SimpleDateFormat instance is shared between threads.
        val date = SimpleDateFormat("d/M HH:mm", Locale("sv", "SE"))
        // One timestamp for the whole export, so every item is judged new against the same moment.
        val now = System.currentTimeMillis()
        return JSONObject()
            .put("version", version)
            .put("archives", JSONArray().apply {
                // all() parses the stored array again. Order is storage order, and add puts the
                // archive it touches first.
                all().forEach { a ->
                    put(JSONObject()
                        .put("id", a.id)
                        .put("page", a.page)
                        .put("site", a.site)
                        .put("title", a.title)
                        .put("checked", if (a.checked > 0) date.format(Date(a.checked)) else JSONObject.NULL)
                        .put("error", a.error ?: JSONObject.NULL)
                        .put("items", JSONArray().apply {
                            a.items.forEach { v ->
                                put(JSONObject()
                                    .put("url", v.url)
                                    .put("title", v.title)
                                    .put("img", v.img)
                                    .put("info", v.info)
                                    .put("new", v.isNew(now)))
                            }
                        }))
                }
            })
    }

    /** Hur länge en video räknas som ny efter att den först setts (en vecka). */
    private const val NEW_FOR_MS = 7 * 24 * 60 * 60 * 1000L

    /**
     * firstSeen 0 means "not stamped". parse leaves it at 0, and only merge sets it.
     */
    data class Item(val url: String, val title: String, val img: String = "", val info: String = "", val firstSeen: Long = 0L) {
        /**
         * Example: firstSeen three days before now gives a difference of 259,200,000 ms, which is
         * below 604,800,000, so the item is new. At seven days or more it is not new. The
         * firstSeen > 0 guard keeps unstamped items from ever counting as new.
         */
        fun isNew(now: Long = System.currentTimeMillis()) = firstSeen > 0 && now - firstSeen < NEW_FOR_MS
    }
    /**
     * id is the creation time in base 36 from add. page is the normalized URL, and add, runNext
     * and applyResult match archives by it. checked 0 means never checked. error holds the last
     * failure text, and merge clears it.
     */
    data class Archive(
        val id: String,
        val page: String,
        val title: String,
        val items: List<Item> = emptyList(),
        val checked: Long = 0,
        val error: String? = null,
    ) {
        /** Sidans värd utan "www.", annars hela adressen. */
        val site: String get() = Uri.parse(page).host?.removePrefix("www.") ?: page
    }
    /**
     * Group is one list found on the page, with its label. Found is a whole parsed script reply.
     */
    data class Group(val label: String, val items: List<Item>)
    data class Found(val title: String, val groups: List<Group>)

    /** Hjälpfunktioner som alla skripten delar. */
    private const val HELPERS = """
  function clean(s) { return (s || '').replace(/\s+/g, ' ').trim(); }
  function norm(h) { try { var u = new URL(h, location.href); u.hash = ''; return u.protocol.indexOf('http') === 0 ? u.href : ''; } catch (e) { return ''; } }
  function segs(h) { try { return new URL(h).pathname.split('/').filter(Boolean); } catch (e) { return []; } }
  // Formen på en adress: värd, första delen av sökvägen och antal delar (/watch/x/5920/1/1 → watch|5)
  function shape(h) { try { var u = new URL(h), s = segs(h); return u.host + '|' + (s[0] || '') + '|' + s.length; } catch (e) { return ''; } }
  var SKIP = 'nav, header, footer, [role="navigation"], [role="banner"], [role="contentinfo"], [role="menu"]';
  var page = norm(location.href);
  // De olika länkarna i ett element (elementet självt räknas om det är en länk)
  function hrefsIn(el) {
    var out = [], as = [].slice.call(el.querySelectorAll('a[href]'));
    if (el.tagName === 'A') as.unshift(el);
    as.forEach(function (a) { var h = norm(a.getAttribute('href')); if (h && h !== page && out.indexOf(h) < 0) out.push(h); });
    return out;
  }
  function srcOf(im) {
    var s = '';
    if (im.tagName === 'IMG') {
      s = im.getAttribute('data-src') || im.getAttribute('data-lazy-src') || im.getAttribute('data-original') || im.currentSrc || im.getAttribute('src') || '';
      if (!s && im.getAttribute('srcset')) s = im.getAttribute('srcset').split(',')[0].trim().split(' ')[0];
    }
    if (!s) { var m = (im.getAttribute('style') || '').match(/url\(["']?([^"')]+)/); if (m) s = m[1]; }
    if (!s || s.indexOf('data:') === 0) return '';
    try { return new URL(s, location.href).href; } catch (e) { return ''; }
  }
  function lines(el) { return (el.innerText || el.textContent || '').split('\n').map(clean).filter(Boolean); }
  // Namnet: en rubrik i kortet, annars länkens title, första textraden, bildens alt-text eller adressens sista del
  function titleOf(card, h) {
    var hd = card.querySelector('h1, h2, h3, h4, h5, h6, [class*="title" i], [class*="name" i]');
    var t = hd ? clean(hd.innerText || hd.textContent) : '';
    if (!t) { var a = card.tagName === 'A' ? card : card.querySelector('a[href]'); t = a ? clean(a.getAttribute('title') || a.getAttribute('aria-label')) : ''; }
    if (!t) t = lines(card)[0] || '';
    if (!t) { var im = card.querySelector('img[alt]'); t = im ? clean(im.getAttribute('alt')) : ''; }
    if (!t) { var s = segs(h); t = s[s.length - 1] || h; try { t = decodeURIComponent(t); } catch (e) {} }
    return t.slice(0, 140);
  }
  function infoOf(card, title) {
    return lines(card).filter(function (s) { return s !== title && s.length <= 80; }).slice(0, 3).join(' · ').slice(0, 160);
  }
  function imgOf(card) {
    var ims = card.querySelectorAll('img, [style*="background-image"]');
    for (var i = 0; i < ims.length; i++) { var u = srcOf(ims[i]); if (u) return u; }
    return '';
  }
  // Listans namn: aria-label, eller närmaste rubrik före listan
  function labelOf(el) {
    for (var e = el, k = 0; e && e !== document.body && k < 4; e = e.parentElement, k++) {
      var l = clean(e.getAttribute('aria-label')); if (l) return l.slice(0, 60);
      for (var p = e.previousElementSibling, n = 0; p && n < 3; p = p.previousElementSibling, n++) {
        var hd = /^H[1-6]$/.test(p.tagName) ? p : p.querySelector('h1, h2, h3, h4, h5, h6');
        if (hd && clean(hd.textContent)) return clean(hd.textContent).slice(0, 60);
      }
    }
    return '';
  }
  // Listan som länken [a] står i: närmaste förälder med minst två barn som har en länk av samma form
  // (länken själv och dess syskon). Kortet = barnet till listan som länken står i.
  function groupFrom(a) {
    var href = norm(a.getAttribute('href')), sh = shape(href);
    if (!href) return null;
    for (var el = a, k = 0; el && el.parentElement && el !== document.body && k < 12; el = el.parentElement, k++) {
      var p = el.parentElement, cards = [], seen = {};
      for (var c = p.firstElementChild; c; c = c.nextElementSibling) {
        var ls = c.tagName === 'A' ? [c] : [].slice.call(c.querySelectorAll('a[href]'));
        for (var j = 0; j < ls.length; j++) {
          var h = norm(ls[j].getAttribute('href'));
          if (!h || h === page || shape(h) !== sh) continue;
          if (!seen[h]) { seen[h] = 1; cards.push({ el: c, href: h }); }
          break;
        }
      }
      if (cards.length >= 2) return { label: labelOf(p), items: cards.map(function (x) {
        var t = titleOf(x.el, x.href);
        return [x.href, t, imgOf(x.el), infoOf(x.el, t)];
      }) };
    }
    return null;
  }
  function pageTitle() { var h1 = document.querySelector('h1'); return clean((h1 && h1.textContent) || document.title).slice(0, 120); }
"""
    /**
     * Removes any earlier pick listener, then catches the next click in the capture phase and
     * blocks it. It reports the group around the clicked link to window.EnkelArchive.picked. link
     * false tells the receiver the click hit no link. The script returns 'ok' at once, and the
     * real answer arrives later through the bridge.
     */
    private const val PICK = """  // Pekläge: nästa klick på sidan går inte vidare, utan pekar ut listan. Svaret skickas till appen.
  if (window.__enkelPickOff) window.__enkelPickOff();
  function onClick(e) {
    var a = e.target && e.target.closest ? e.target.closest('a[href]') : null;
    e.preventDefault(); e.stopImmediatePropagation();
    off();
    var g = a ? groupFrom(a) : null;
    window.EnkelArchive.picked(JSON.stringify({ title: pageTitle(), link: !!a, groups: g ? [g] : [] }));
  }
  function off() { document.removeEventListener('click', onClick, true); window.__enkelPickOff = null; }
  document.addEventListener('click', onClick, true);
  window.__enkelPickOff = off;
  return 'ok';
"""
    /** Väljer listorna på sidan automatiskt. */
    private const val AUTO = """  // Varje element med minst tre barn: barn med exakt en länk är ett kort. En lista = minst tre kort
  // vars länkar har samma form. Flest kort och längst gemensam början på adresserna vinner.
  var groups = [], all = document.body ? document.body.getElementsByTagName('*') : [];
  for (var i = 0; i < all.length && i < 30000; i++) {
    var el = all[i];
    if (el.children.length < 3 || el.closest(SKIP)) continue;
    var cards = [], seen = {};
    for (var c = el.firstElementChild; c; c = c.nextElementSibling) {
      var hs = hrefsIn(c);
      if (hs.length !== 1 || seen[hs[0]]) continue;
      seen[hs[0]] = 1;
      cards.push({ el: c, href: hs[0], shape: shape(hs[0]) });
    }
    if (cards.length < 3) continue;
    var count = {}, dom = '', max = 0;
    cards.forEach(function (x) { count[x.shape] = (count[x.shape] || 0) + 1; if (count[x.shape] > max) { max = count[x.shape]; dom = x.shape; } });
    if (max < 3 || max < cards.length * 0.6) continue;
    var items = cards.filter(function (x) { return x.shape === dom; });
    // Gemensam början på sökvägen (/watch/chackmatchen/5920/…)
    var common = segs(items[0].href);
    items.forEach(function (x) { var s = segs(x.href), k = 0; while (k < common.length && s[k] === common[k]) k++; common = common.slice(0, k); });
    groups.push({ el: el, items: items, score: items.length * (1 + 0.3 * common.length) });
  }
  groups.sort(function (a, b) { return b.score - a.score; });
  // Samma lista kan hittas på flera nivåer: hoppa över grupper som delar länkar med en bättre
  var out = [], used = {};
  groups.forEach(function (g) {
    if (out.length >= 5) return;
    var shared = g.items.filter(function (x) { return used[x.href]; }).length;
    if (shared > g.items.length / 2) return;
    g.items.forEach(function (x) { used[x.href] = 1; });
    out.push({ label: labelOf(g.el), items: g.items.map(function (x) {
      var t = titleOf(x.el, x.href);
      return [x.href, t, imgOf(x.el), infoOf(x.el, t)];
    }) });
  });
  return JSON.stringify({ title: pageTitle(), groups: out });
"""
    /**
     * KNOWN is only defined by refreshJs, which puts it before HELPERS, so this part works only
     * inside refreshJs. It ends with no return when fewer than two known links match, and
     * execution then falls through into AUTO. KNOWN holds saved URLs that norm produced earlier,
     * so they compare equal to the normalized x[0] hrefs.
     */
    private const val REFRESH = """  // Läs om: samma lista som sist. Listan runt varje känd länk provas, och den med flest av arkivets
  // videor vinner (en "Spela senaste"-knapp med samma adress som första videon ger annars fel lista).
  var as = document.querySelectorAll('a[href]'), best = null, bestHits = 0, tried = 0;
  for (var i = 0; i < as.length && tried < 60; i++) {
    if (KNOWN.indexOf(norm(as[i].getAttribute('href'))) < 0) continue;
    tried++;
    var g = groupFrom(as[i]);
    if (!g) continue;
    var hits = g.items.filter(function (x) { return KNOWN.indexOf(x[0]) >= 0; }).length;
    if (hits > bestHits) { best = g; bestHits = hits; }
  }
  if (best && bestHits >= 2) return JSON.stringify({ title: pageTitle(), groups: [best] });
"""

    /** Hittar listorna på sidan och sidans namn. */
    const val ARCHIVE_JS = "(function () {" + HELPERS + AUTO + "})();"
    /** Pekläge: nästa klick pekar ut listan, och svaret går till window.EnkelArchive.picked. */
    const val PICK_JS = "(function () {" + HELPERS + PICK + "})();"
    /** "Läs om": samma lista som sist. Listan runt varje känd länk prövas, och den med flest av
     * arkivets videor vinner (en "Spela senaste"-knapp med samma adress som första videon ger
     * annars fel lista). Ger det färre än två träffar används standardfyndet. */
    fun refreshJs(known: List<String>) =
        "(function () { var KNOWN = " + JSONArray(known) + ";" + HELPERS + REFRESH + AUTO + "})();"

    /** Stänger av pekläget. */
    const val PICK_OFF_JS = "window.__enkelPickOff && window.__enkelPickOff();"
    /** Högsta antal sparade arkiv. */
    private const val MAX = 30
    /** Högsta antal videor per arkiv. */
    private const val MAX_ITEMS = 300
    /** Hur gammal en kontroll får vara innan [checkIfStale] gör en ny (sex timmar). */
    private const val STALE_MS = 6 * 60 * 60 * 1000L
    /**
     * Preference key for the JSON array of all archives, in the "prefs" file from prefs().
     */
    private const val KEY = "archives"

    /**
     * Set by init. prefs() and the fallback error text in applyResult both need it.
     */
    private lateinit var app: Context
    /**
     * Listener callbacks and queue steps are posted here, so they run on the main thread.
     */
    private val main = Handler(Looper.getMainLooper())
    private val listeners = mutableListOf<() -> Unit>()
    @Volatile
    var version = 0
        private set

    /**
     * Holding the application context instead of the given one keeps this singleton from retaining
     * an Activity.
     */
    fun init(context: Context) {
        app = context.applicationContext
    }

    /**
     * Listeners run on the main thread after each saved change. A listener removed after
     * notifyChanged has taken its snapshot still gets that pending call.
     */
    fun addListener(l: () -> Unit) = synchronized(listeners) { listeners.add(l) }
    fun removeListener(l: () -> Unit) = synchronized(listeners) { listeners.remove(l) }
    /**
     * The snapshot lets listeners add or remove themselves during a callback. Posting moves the
     * callbacks to the main thread even when applyResult runs on another thread.
     */
    private fun notifyChanged() {
        version++
        RemoteHub.touch()
        val snapshot = synchronized(listeners) { listeners.toList() }
        main.post { snapshot.forEach { it() } }
    }

    /**
     * Nothing is cached, and each call parses preferences afresh. It shares the object lock with
     * add, remove and applyResult, so a read does not interleave with their read-modify-write.
     */
    @Synchronized
    fun all(): List<Archive> {
        // Missing or corrupt stored text gives an empty list instead of an exception.
        val array = try { JSONArray(prefs().getString(KEY, "[]")) } catch (_: Exception) { JSONArray() }
        // Array entries that are not objects, or that have no id, are dropped by toArchive.
        return (0 until array.length()).mapNotNull { array.optJSONObject(it)?.toArchive() }
    }

    /**
     * Linear search over a fresh parse. Returns null for an unknown id.
     */
    fun get(id: String) = all().firstOrNull { it.id == id }

    /** Lägger till (eller uppdaterar) ett arkiv. Utan vald lista letas den upp i bakgrunden. */
    fun add(page: String, title: String? = null, group: Group? = null): Archive? {
        // Results that do not start with "http" return null, and nothing is saved.
        val url = UrlInput.normalize(page.trim())
        if (!url.startsWith("http")) return null
        val created: Archive
        synchronized(this) {
            val all = all()
            // Matching on the normalized page means adding the same page twice updates it instead
            // of duplicating it. A new archive's title falls back to the host, then to the full
            // URL.
            val existing = all.firstOrNull { it.page == url }
                ?: Archive(System.currentTimeMillis().toString(36), url, title?.takeIf { it.isNotBlank() } ?: Uri.parse(url).host ?: url)
            // Är listan vald direkt (pekad eller vald ur flera) behöver skriptet inte köras
            created = if (group != null) merge(existing, group.items, title, System.currentTimeMillis(), keepGone = false) else existing
            // Moves the archive to the front. save keeps only the first MAX (30) archives, so an
            // add can push out the last one.
            save(listOf(created) + all.filterNot { it.id == created.id })
        }
        // Notification happens outside the lock.
        notifyChanged()
        // Posting the refresh lets add return first, and the queue is then touched on the main
        // thread.
        if (group == null) main.post { refresh(created.id) }
        return created
    }

    /**
     * An unknown id rewrites the same list and still notifies listeners.
     */
    fun remove(id: String) {
        synchronized(this) { save(all().filterNot { it.id == id }) }
        notifyChanged()
    }

    /** Kontrollerar de arkiv vars senaste kontroll är äldre än [STALE_MS]. */
    fun checkIfStale() {
        // A never-checked archive has checked 0, so its age is far above STALE_MS and it is always
        // refreshed. Example: a check 7 hours ago gives 25,200,000 > 21,600,000, so it is
        // refreshed. A check 5 hours ago is skipped.
        val now = System.currentTimeMillis()
        all().filter { now - it.checked > STALE_MS }.forEach { refresh(it.id) }
    }

    /** Kontrollerar alla arkiv. */
    fun refreshAll() = all().forEach { refresh(it.id) }

    /** Sidor som väntar på kontroll; de körs en i taget. */
    private val queue = LinkedHashSet<String>()
    /**
     * True from the start of a script load until its callback runs, so only one page loads at a
     * time.
     */
    private var busy = false

    /**
     * Pages are queued by URL, not by id. The LinkedHashSet keeps arrival order and ignores a page
     * that is already waiting. A page that is currently loading has already left the set, so it
     * can be queued again.
     */
    fun refresh(id: String) {
        val archive = get(id) ?: return
        queue.add(archive.page)
        runNext()
    }

    /**
     * Does nothing while a load is running or when the queue is empty. Otherwise it takes the
     * oldest waiting page.
     */
    private fun runNext() {
        if (busy) return
        val page = queue.firstOrNull() ?: return
        queue.remove(page)
        busy = true
        // The archive is read again here, so known reflects the latest save. An archive removed in
        // the meantime gives an empty known list, and applyResult later finds no match.
        val saved = all().firstOrNull { it.page == page }
        val known = saved?.items?.map { it.url } ?: emptyList()
        // Känner vi redan videor letas samma lista upp igen, annars den bästa på sidan
        Watches.loadScript(page, if (known.isEmpty()) ARCHIVE_JS else refreshJs(known)) { json, error ->
            busy = false
            // parse gives null for a missing or broken reply, and applyResult records that as an
            // error.
            applyResult(page, parse(json), error)
            // Posting the next step keeps the chain on the main thread after the callback.
            main.post { runNext() }
        }
    }

    /** Sparar skriptets svar: den valda listan slås ihop med arkivet, annars sparas felet. */
    private fun applyResult(page: String, found: Found?, error: String?) {
        val now = System.currentTimeMillis()
        synchronized(this) {
            val all = all()
            // This return leaves applyResult itself, not just the lock block. A removed archive is
            // therefore neither saved nor reported through notifyChanged.
            val archive = all.firstOrNull { it.page == page } ?: return
            val pick = found?.let { pick(it, archive) }
            // When nothing usable came back and the script sent no error, the string resource text
            // is stored. checked is still set, so checkIfStale waits a full period before trying
            // again.
            val updated = if (found == null || pick == null)
                archive.copy(checked = now, error = error ?: app.getString(R.string.archive_none_found))
            else
                merge(archive, pick.items, found.title.takeIf { archive.checked == 0L && it.isNotBlank() } ?: archive.title, now)
            save(all.map { if (it.id == archive.id) updated else it })
        }
        notifyChanged()
    }

    /** Första listan om arkivet saknar videor, annars den som delar flest videor med det sparade. */
    private fun pick(found: Found, a: Archive): Group? {
        // No groups means nothing to save, and applyResult stores an error.
        if (found.groups.isEmpty()) return null
        if (a.items.isEmpty()) return found.groups.first()
        val known = a.items.map { it.url }.toSet()
        // Example: saved a, b, c; G1 has a and x; G2 has b, c and y. The counts are 1 and 2, so G2
        // wins. On a tie, maxByOrNull keeps the earlier group. When no group shares any URL, the
        // first group is used.
        return found.groups.maxByOrNull { g -> g.items.count { it.url in known } }
            ?.takeIf { g -> g.items.any { it.url in known } }
            ?: found.groups.first()
    }

    /** Slår ihop en ny lista med den sparade: kända videor behåller sin "ny"-stämpel (och sin bild
     * och info om kortet saknar dem), nya videor stämplas nu. Med [keepGone] behålls videor som
     * inte längre finns i listan, efter de nya. */
    private fun merge(a: Archive, fresh: List<Item>, title: String?, now: Long, keepGone: Boolean = true): Archive {
        val known = a.items.associateBy { it.url }
        // Första kontrollen av ett nytt arkiv: videorna märks inte som nya
        val silent = a.checked == 0L && a.items.isEmpty()
        // A known video keeps its firstSeen, including 0 from a silent fill, so such videos never
        // become new later.
        fun item(i: Item): Item {
            val k = known[i.url]
            return i.copy(
                firstSeen = k?.firstSeen ?: if (silent) 0L else now,
                // Saknar kortet bild eller info behålls den sparade
                img = i.img.ifEmpty { k?.img ?: "" }, info = i.info.ifEmpty { k?.info ?: "" },
            )
        }
        // Fresh videos come first in page order, then old ones no longer on the page.
        // take(MAX_ITEMS) cuts the tail, so vanished videos are dropped first. Example: 290 fresh
        // plus 20 gone gives 300 kept, and the last 10 gone videos are lost.
        val list = fresh.map(::item) +
            if (keepGone) a.items.filterNot { old -> fresh.any { it.url == old.url } } else emptyList()
        // A successful merge clears any earlier error and sets checked to now.
        return a.copy(title = title?.takeIf { it.isNotBlank() } ?: a.title, items = list.take(MAX_ITEMS), checked = now, error = null)
    }

    /** Tar ut sidans namn och alla hittade listor ur skriptets svar. null för ett trasigt svar. */
    fun parse(result: String?): Found? {
        return try {
            val raw = result?.trim().orEmpty()
            // A reply that is itself a quoted JSON string is unwrapped once by JSONTokener before
            // being read as an object.
            val text = if (raw.startsWith("\"")) JSONTokener(raw).nextValue() as String else raw
            val o = JSONObject(text)
            // A reply without groups gives a Found with an empty list, not null. pick then returns
            // null.
            val array = o.optJSONArray("groups") ?: JSONArray()
            Found(o.optString("title"), (0 until array.length()).mapNotNull { i ->
                val g = array.optJSONObject(i) ?: return@mapNotNull null
                // Groups without an items array are skipped.
                val items = g.optJSONArray("items") ?: return@mapNotNull null
                Group(g.optString("label"), (0 until items.length()).mapNotNull { j ->
                    val item = items.optJSONArray(j) ?: return@mapNotNull null
                    // Each item is the array [url, title, img, info] that the scripts build.
                    // Missing entries become "", and firstSeen stays 0 until merge.
                    Item(item.optString(0), item.optString(1), item.optString(2), item.optString(3))
                })
            })
        } catch (_: Exception) { null }
    }

    private fun save(list: List<Archive>) {
        // Only the first MAX archives are written. apply() writes to disk in the background, but
        // the in-memory preferences change at once, so the next all() sees the new list.
        val array = JSONArray(); list.take(MAX).forEach { array.put(it.toJson()) }
        prefs().edit().putString(KEY, array.toString()).apply()
    }

    /**
     * Storage format: checked is kept as raw milliseconds and firstSeen under "first". The public
     * toJson formats the date and exports "new" instead.
     */
    private fun Archive.toJson() = JSONObject()
        .put("id", id).put("page", page).put("title", title).put("checked", checked).put("error", error ?: JSONObject.NULL)
        .put("items", JSONArray().apply {
            items.forEach { put(JSONObject().put("url", it.url).put("title", it.title).put("img", it.img)
                .put("info", it.info).put("first", it.firstSeen)) }
        })

    private fun JSONObject.toArchive(): Archive? {
        val id = optString("id").takeIf { it.isNotEmpty() } ?: return null
        // Missing numbers read as 0 through optLong. error becomes null when it is JSON null or
        // empty.
        return Archive(id, optString("page"), optString("title"),
            (optJSONArray("items") ?: JSONArray()).let { a ->
                (0 until a.length()).mapNotNull { i -> a.optJSONObject(i)?.let { o ->
                    Item(o.optString("url"), o.optString("title"), o.optString("img"), o.optString("info"), o.optLong("first"))
                } }
            },
            optLong("checked"), if (isNull("error")) null else optString("error").takeIf { it.isNotEmpty() })
    }

    /**
     * Private preference file, shared under the name "prefs".
     */
    private fun prefs() = app.getSharedPreferences("prefs", Context.MODE_PRIVATE)
}
