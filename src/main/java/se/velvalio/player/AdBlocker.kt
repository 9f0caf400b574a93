package se.velvalio.player

import android.content.Context
import android.util.Log
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread

/**
 * Blockerar reklamdomäner. Varje värdnamn kollas även mot överdomänerna,
 * så annonsservrar och deras undernamn fångas automatiskt.
 *
 * Listan är en hårdkodad kärna som ALLTID finns, plus StevenBlacks
 * hosts-fil som laddas ner i bakgrunden och cachas i appens egen katalog.
 */
object AdBlocker {

    // Inställningen enkel.adblock.list hämtar hosts-filen någon annanstans ifrån.
    private val LIST_URL = System.getProperty("enkel.adblock.list") ?:
        "https://raw.githubusercontent.com/StevenBlack/hosts/master/hosts"
    private const val CACHE_FILE = "adblock_hosts.txt"
    private const val MAX_AGE_MS = 7 * 24 * 3600 * 1000L

    // Den hårdkodade kärnan, används även när hosts-filen inte kan laddas.
    private val BUILTIN = setOf(
        "doubleclick.net",
        "googlesyndication.com",
        "googleadservices.com",
        "adservice.google.com",
        "amazon-adsystem.com",
        "adnxs.com",
        "taboola.com",
        "outbrain.com",
        "criteo.com",
        "criteo.net",
        "pubmatic.com",
        "rubiconproject.com",
        "openx.net",
        "adsrvr.org",
        "scorecardresearch.com",
        "popads.net",
        "popcash.net",
        "propellerads.com",
        "exoclick.com",
        "juicyads.com",
        "adsterra.com",
        "hilltopads.net",
        "mgid.com",
        "revcontent.com",
        "zedo.com",
        "onclickads.net",
        "adcash.com",
        "trafficjunky.net",
        "yieldmo.com",
        "smartadserver.com",
        "moatads.com",
        "quantserve.com",
        "casalemedia.com",
        "33across.com",
        "sharethrough.com",
        "teads.tv",
        "media.net",
        "bidswitch.net",
        "adform.net",
        "serving-sys.com",
        "adroll.com",
        "outbrainimg.com",
        "popmyads.com",
        "clickadu.com",
        "a-ads.com",
        "bidvertiser.com",
        "admaven.com",
    )

    // Namn i hosts-filer som inte är annonsservrar.
    private val IGNORED = setOf("0.0.0.0", "localhost", "localhost.localdomain",
        "local", "broadcasthost")

    /**
     * Replaced whole and never changed in place. Volatile, so isBlocked on other threads sees each
     * new set. Starts as BUILTIN, so blocking works before any load finishes.
     */
    @Volatile
    private var hosts: Set<String> = BUILTIN

    @Volatile
    private var started = false

    /** Startar bakgrundsladdningen en gång. */
    fun init(context: Context) {
        if (started) return
        started = true
        val file = File(context.filesDir, CACHE_FILE)
        thread(isDaemon = true, name = "adblock-loader") {
            try {
                // The cached file is used at once, so its domains are blocked while a fresh copy
                // downloads. BUILTIN is added to every parsed set, so the core list always stays.
                if (file.exists()) hosts = parse(file.readLines()) + BUILTIN
                // Stale when the file is missing or older than MAX_AGE_MS (7 days = 604,800,000
                // ms). The file's modification time serves as the age stamp.
                val stale = !file.exists() ||
                    System.currentTimeMillis() - file.lastModified() > MAX_AGE_MS
                if (stale) {
                    val text = download(LIST_URL)
                    file.writeText(text)
                    hosts = parse(text.lines()) + BUILTIN
                }
                Log.i("AdBlocker", "Blocklista laddad: ${hosts.size} domäner")
            } catch (e: Exception) {
                // On any failure, hosts keeps its last set: BUILTIN, or the cached list if that
                // was read.
                Log.w("AdBlocker", "Kunde inte ladda blocklistan, använder inbyggd", e)
            }
        }
    }

    /** True om host eller någon överdomän finns i listan. */
    fun isBlocked(host: String?): Boolean {
        if (host == null) return false
        var h = host.lowercase()
        // One snapshot is used for the whole walk, even if the loader swaps the set midway.
        val list = hosts
        while (true) {
            if (h in list) return true
            val dot = h.indexOf('.')
            if (dot < 0) return false
            h = h.substring(dot + 1)
            // Parent domains are tried down to two labels, never a bare TLD. For
            // "x.ads.example.com" it checks that name, then "ads.example.com", then "example.com",
            // and stops.
            if (!h.contains('.')) return false
        }
    }

    /**
     * Sajtens registrerbara domän (eTLD+1): sista två delarna, och tre när sista
     * är en tvåteckens landskod med en vanlig andra nivå framför
     * (.com.br, .co.uk). Ett inledande www. tas bort.
     */
    fun baseDomain(host: String?): String? {
        val h = host?.lowercase()?.removePrefix("www.") ?: return null
        val parts = h.split('.')
        if (parts.size <= 2) return h
        // Example: "shop.example.co.uk" gives "example.co.uk", and "a.b.example.se" gives
        // "example.se". Hosts with two labels or fewer come back unchanged.
        val takeLast = if (parts.last().length == 2 &&
            parts[parts.size - 2] in setOf("co", "com", "org", "net", "ac", "gov", "edu")
        ) 3 else 2
        return parts.takeLast(takeLast).joinToString(".")
    }

    /** True om två värdar delar registrerbar domän. */
    fun sameSite(a: String?, b: String?): Boolean {
        val da = baseDomain(a)
        // A null host never matches, not even another null.
        return da != null && da == baseDomain(b)
    }

    private fun parse(lines: List<String>): HashSet<String> {
        val out = HashSet<String>(lines.size)
        for (line in lines) {
            val text = line.substringBefore('#').trim()
            if (text.isEmpty()) continue
            val fields = text.split(Regex("\\s+"))
            // Format: "0.0.0.0 värd" eller bara "värd".
            val h = (if (fields.size >= 2) fields[1] else fields[0]).lowercase()
            if (h in IGNORED || '.' !in h) continue
            out.add(h)
        }
        return out
    }

    private fun download(url: String): String {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = 15000
        conn.readTimeout = 30000
        try {
            if (conn.responseCode != 200) throw IllegalStateException("HTTP ${conn.responseCode}")
            return conn.inputStream.bufferedReader().use { it.readText() }
        } finally {
            conn.disconnect()
        }
    }
}
