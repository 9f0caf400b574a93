package se.velvalio.player

import java.net.URLDecoder
import java.util.Locale

/**
 * Ren logik för matchtaggar: förslag ur sidans länkar, matchning av en tagg mot
 * länkar och gruppering av träffarna till matcher med titel, info och starttid.
 */
object WatchLogic {
    data class Link(
        val href: String,
        val text: String,
        val img: String = "",
        /** Text runt länken (kort/rad). */
        val ctx: String = "",
    )

    /** En hittad match: samlad titel + ALLA hrefs (kameravinklar). */
    data class Hit(
        val key: String,
        val title: String,
        val urls: List<String>,
        val img: String = "",
        /** Text runt matchen (samlad ur länkarnas ctx), tom om okänd. */
        val info: String = "",
        /** Starttid i minuter sedan midnatt, -1 = okänd. */
        val start: Int = -1
    )

    /** Status för starttiden mot klockan. */
    enum class Status { NONE, UPCOMING, LIVE }

    /**
     * Status från starttid (minuter sedan midnatt) mot klockan `now`. LIVE inom
     * `liveFor` minuter efter start. Utan starttid (start < 0) = NONE. Skillnaden
     * räknas inom ±12 timmar, så att starttider runt midnatt hamnar rätt.
     */
    fun status(start: Int, now: Int, liveFor: Int = 240): Status {
        if (start < 0) return Status.NONE
        var d = now - start                 // minuter sedan avspark
        if (d < -720) d += 1440             // nyss midnatt: egentligen gårdagens start
        if (d > 720) d -= 1440
        return when {
            d in 0 until liveFor -> Status.LIVE
            d < 0 -> Status.UPCOMING
            else -> Status.NONE             // passerad starttid
        }
    }

    /** URL-avkodning; ogiltig kodning ger strängen oförändrad. */
    fun decode(s: String): String =
        try { URLDecoder.decode(s.replace("+", ""), "UTF-8") } catch (e: IllegalArgumentException) { s }

    // Tidsangivelser i korttexten: 18:30, 18.30 (inte ett datum som 12.05.2024) och "kl 18"; en
    // punkt som avslutar meningen får följa.
    private val TIME_COLON = Regex("""(?<!\d)([01]?\d|2[0-3]):([0-5]\d)(?!\d)""")
    private val TIME_DOT = Regex("""(?<![\d.])([01]?\d|2[0-3])\.([0-5]\d)(?!\d|\.\d)""")
    private val TIME_KL = Regex("""\bkl\.?\s*([01]?\d|2[0-3])(?![\d:]|\.\d)""", RegexOption.IGNORE_CASE)

    /**
     * Starttid i minuter sedan midnatt ur texten: första träffen av kolon-, punkt-
     * resp. kl-formen, i den ordningen — annars -1.
     */
    fun startMinutes(text: String): Int {
        TIME_COLON.find(text)?.let { return it.groupValues[1].toInt() * 60 + it.groupValues[2].toInt() }
        TIME_DOT.find(text)?.let { return it.groupValues[1].toInt() * 60 + it.groupValues[2].toInt() }
        TIME_KL.find(text)?.let { return it.groupValues[1].toInt() * 60 }
        return -1
    }

    private val STOP = setOf(
        "http", "https", "www", "html", "", "", "", "aspx", "", "index",
        "", "org", "net", "live", "stream", "streams", "match", "matcher",
        "matches", "game", "games", "watch", "titta", "play", "spela", "video",
        "videos", "kamera", "camera", "", "vinkel", "angle", "and", "",
        "the", "", "", "versus", "sida", "page", "home", "", "start",
        "search", "", "", "login", "logga")
    private val NON_WORD = Regex("""[^\p{L}\p{N}]+""")
    // Gränserna runt "vs" mellan två ihopskrivna namn: "aikvsmff" delas i aik, vs, mff.
    private val GLUED_VS = Regex("""(?<=\p{L}{3})(?=vs\p{L}{3})|(?<=\p{L}{3}vs)(?=\p{L}{3})""")
    private val TRAILING_DIGITS = Regex("""\d+$""")

    /**
     * Misstänkta matchtaggar ur alla sidans länkar (host borttagen, sidans egna
     * host-ord räknas inte). Ord som dyker upp i en betydande andel länkar är
     * sidbrus (navigering), inte match — klipps bort. Taggar ur vs-länkar listas
     * först, sedan efter antal och namn.
     */
    fun suggest(links: List<Link>, pageUrl: String?, max: Int = 24): List<Suggestion> {
        val pageWords = pageUrl?.let { SCHEME_HOST.find(it)?.value }
            ?.let { words(it.substringAfter("://")) }?.toSet() ?: emptySet()
        val counts = mutableMapOf<String, Int>()
        val vsTags = hashSetOf<String>()
        for (l in links.distinctBy { it.href }) {
            val rest = "${interestingPart(l.href)} ${l.text}"
            val tags = words(rest).filter { it !in pageWords }.toSet()
            val isVs = VS_LINK.containsMatchIn(rest.lowercase())
            for (t in tags) {
                counts[t] = (counts[t] ?: 0) + 1
                if (isVs) vsTags += t
            }
        }
        val total = links.distinctBy { it.href }.size
        return counts.entries
            .filter { total < 6 || it.value < total * 0.6 }   // på litet underlag (under 6 länkar) rensas inget sidbrus
            .sortedWith(compareByDescending<Map.Entry<String, Int>> { it.key in vsTags }
                .thenByDescending { it.value }.thenBy { it.key })
            .take(max)
            .map { Suggestion(it.key, it.value) }
    }

    data class Suggestion(val tag: String, val count: Int)

    // Ett lag mot ett annat: "aik-vs-mff", "AIK vs. MFF", "aik versus mff" eller "aikvsmff".
    private val VS_LINK = Regex("""(?<!\p{L})(vs|versus)(?!\p{L})|\p{L}{3}vs\p{L}{3}""")
    private val SCHEME_HOST = Regex("""^[a-z][a-z0-9+.-]*://[^/?#]*""", RegexOption.IGNORE_CASE)

    /** Det som faktiskt betyder något i en href: utan scheme+host, URL-avkodat. */
    private fun interestingPart(href: String): String =
        decode(href.substringBefore('#').replaceFirst(SCHEME_HOST, ""))
    private val EXTENSION = Regex("""\.(html?|php\d?|aspx?|jsp|cgi)$""", RegexOption.IGNORE_CASE)

    fun words(s: String): List<String> =
        s.lowercase().split(NON_WORD)
            .map { it.replace(TRAILING_DIGITS, "") }
            .flatMap { it.split(GLUED_VS) }            // delar ihopskrivna vs-ord
            .filter { it.length >= 3 && it.any(Character::isLetter) && it !in STOP }

    /** Trimmad tagg med gemener och normaliserade avstånd. */
    fun normalizeTag(raw: String): String =
        raw.trim().lowercase().replace(Regex("""\s+"""), " ")

    /** Taggens ord, escapade och sammanfogade till en skiftlägesokänslig regex: orden i ordning,
     *  med valfria skiljetecken emellan, från ett ords början (eller direkt efter ett ihopskrivet "vs"). */
    fun matcher(tag: String): Regex {
        val esc = normalizeTag(tag).split(' ').filter { it.isNotEmpty() }
            .joinToString("""[^\p{L}\p{N}]*""") { Regex.escape(it) }
        return Regex("""(?:(?<![\p{L}\p{N}])|(?<=vs))""" + esc, RegexOption.IGNORE_CASE)
    }

    /** Matchar en tagg mot en länk (host borttagen). Tom tagg matchar aldrig. */
    fun matches(tag: String, link: Link): Boolean {
        if (normalizeTag(tag).isEmpty()) return false
        val m = matcher(tag)
        return m.containsMatchIn(interestingPart(link.href)) || m.containsMatchIn(link.text)
    }

    /**
     * Grupperar alla http-länkar som matchar taggen till matcher: länkar med samma
     * gruppnyckel (kameravinklar) hör ihop; titel, info och starttid tas ur gruppen.
     */
    fun findHits(tag: String, links: List<Link>): List<Hit> {
        if (normalizeTag(tag).isEmpty()) return emptyList()
        val m = matcher(tag)
        // Dedup på href: längsta ankartext vinner, bild och längsta ctx följer med.
        val byHref = LinkedHashMap<String, Link>()
        for (l in links) {
            if (!l.href.startsWith("http")) continue
            val prev = byHref[l.href]
            byHref[l.href] = if (prev == null) l else {
                val best = if (l.text.length > prev.text.length) l else prev
                best.copy(
                    img = best.img.ifEmpty { if (best === l) prev.img else l.img },
                    ctx = if (l.ctx.length > prev.ctx.length) l.ctx else prev.ctx,
                )
            }
        }
        val groups = LinkedHashMap<String, MutableList<Link>>()
        for (l in byHref.values) {
            if (!m.containsMatchIn(interestingPart(l.href)) && !m.containsMatchIn(l.text)) continue
            groups.getOrPut(groupKey(l)) { mutableListOf() }.add(l)
        }
        return groups.map { (key, group0) ->
            val group = group0.sortedBy { number(it) }            // lägst vinkelnummer först
            val title = title(group, m)
            val extra = info(group, title)
            // Starttiden ur info-texten, annars ur ankartexterna.
            val cardText = group.joinToString(" ") { it.text }
            val start = startMinutes(extra).takeIf { it >= 0 } ?: startMinutes(cardText)
            Hit(key, title,
                urls = group.map { it.href },
                img = group.firstOrNull { it.img.isNotEmpty() }?.img ?: "",
                info = extra,
                start = start)
        }
    }

    private fun info(group: List<Link>, title: String): String {
        // Längsta ctx är grunden; ankartexter och titel tas bort ur den.
        val base = group.map { it.ctx }.maxByOrNull { it.length } ?: ""
        val pieces = (group.map { it.text.trim() } + title)
            .filter { it.length >= 3 }.sortedByDescending { it.length }
        var s = base
        for (p in pieces) s = s.replace(p, "", ignoreCase = true)
        s = s.replace(Regex("""\s+"""), " ")
        // Tomma parenteser och ett skiljetecken direkt efter ett annat, kvar när titlarna togs bort
        s = s.replace(Regex("""\(\s*\)|\[\s*]|(?<=[·|•–-])\s*[·|•–-]"""), "")
        // En avslutande parentes i slutet hör till texten ("Allsvenskan (herr)").
        s = s.replace(Regex("""^[\s\p{Punct}·•–]+|[\s\p{Punct}·•–&&[^)\]]]+$"""), "").trim(' ', '·')
        return if (s.count(Char::isLetterOrDigit) >= 2) s.take(300) else ""
    }

    /** Gruppnyckel: adress och ankartext i gemener, med talen ersatta av '#'. */
    private fun groupKey(l: Link): String =
        LAST_NUMBER.replace(interestingPart(l.href).lowercase(), "#") + "|" +
            LAST_NUMBER.replace(l.text.lowercase(), "#")

    /** Vinkelnumret ur adressen (högst 9 tecken), 0 om inget finns. */
    fun number(l: Link): Int = LAST_NUMBER.find(interestingPart(l.href))
        ?.value?.take(9)?.toIntOrNull() ?: 0
    private val LAST_NUMBER = Regex("""\d+(?=\D*$)""")

    private fun title(group: List<Link>, m: Regex): String {
        val multi = group.size > 1
        // Första ankartext som inte är knapptext och som matchar taggen, annars adressen.
        var s = group.map { it.text.trim() }.firstOrNull { it.length >= 4 && it.any(Character::isLetter) &&
            !GENERIC_TEXT.matches(it) && m.containsMatchIn(it) } ?: titleFromUrl(group.first().href)
        // I grupper med flera vinklar tas vinkeltillägget bort ur titeln.
        if (multi) s = s.replace(CAMERA_SUFFIX, "").trim().ifEmpty { s }
        return s.take(80)
    }
    // Generisk knapptext som inte duger som titel.
    private val GENERIC_TEXT = Regex(
        "^(titta|se|spela|live|watch|play|öppna|open|länk|link|här|here|mer|more|\u25B6|\u25BA)$",
        RegexOption.IGNORE_CASE)
    private val CAMERA_SUFFIX = Regex(
        "[\\s._-]*(?:ch|cam|kamera|camera|vinkel|angle)?[\\s._-]*\\d+$",
        RegexOption.IGNORE_CASE)
    // Titel ur adressen: sista sökvägsdelen (eller query-värdena), städad och med
    // versal begynnelsebokstav om allt är gemener.
    private fun titleFromUrl(href: String): String {
        val rest = interestingPart(href)
        val path = rest.substringBefore('?').trimEnd('/').substringAfterLast('/')
        val seg = EXTENSION.replace(path, "")
        val q = rest.substringAfter('?', "")
        val values = q.split('&', ';').map { it.substringAfter('=') }.filter { it.isNotBlank() }
        val label = if (seg.isBlank() || seg.equals("index", true)) values.joinToString(" ") else seg
        var t = label
            .replace(Regex("""[-_+.,]+"""), " ")
            .replace(GLUED_VS, "")
            .replace(Regex("""\s+"""), " ")
            .trim()
        if (t == t.lowercase()) {
            t = t.split(' ').joinToString(" ") { w ->
                if (w.length < 3) w
                else w[0].uppercase() + w.substring(1)}
        }
        return t.ifEmpty { href }
    }
}
