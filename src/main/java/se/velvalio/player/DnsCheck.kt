package se.velvalio.player

import android.os.Handler
import android.os.Looper
import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 *  Kollar om en värd går att slå upp via publika DNS-tjänster över HTTPS.
 *  Svarar de med en adress ligger felet troligen i TV:ns egen DNS.
 *
 *  Kollen körs på en tråd och svaren cachas, så anroparen aldrig väntar
 *  på nätverket.
 */
object DnsCheck {

    enum class Result {
        /** Publik DNS känner till värden – TV:ns DNS är det som fallerar */
        TV_DNS_FAILS,
        /** Intern värd eller inget säkert svar – ingen varning */
        UNKNOWN
    }

    private const val CACHE_MS = 5 * 60 * 1000L
    private val main = Handler(Looper.getMainLooper())
    private val cache = ConcurrentHashMap<String, Pair<Result, Long>>()

    // Samma tjänster som SecureDns frågar (Google och Cloudflare som JSON, nådda via IP-adress så
    // att ingen egen DNS-uppslagning behövs)
    private val resolvers get() = SecureDns.resolvers

    /** Kolla i bakgrunden; done körs på main-tråden. */
    fun check(host: String?, viaSecureDns: Boolean = false, done: (Result) -> Unit) {
        // Normalises the host so cache keys match, e.g. " Example.COM. " becomes "example.com".
        val h = host?.trim()?.lowercase()?.removeSuffix(".")
        // Early answers call done directly on the calling thread, not posted to main.
        if (h.isNullOrEmpty() || isLocal(h)) { done(Result.UNKNOWN); return }

        // Går uppslagningen redan via säker DNS avgör SecureDns själv
        if (viaSecureDns) {
            done(if (SecureDns.needsTip(h)) Result.TV_DNS_FAILS else Result.UNKNOWN)
            return
        }

        // A cached TV_DNS_FAILS stays valid for CACHE_MS, 5 × 60 × 1000 = 300000 ms.
        cache[h]?.let { (r, t) ->
            if (System.currentTimeMillis() - t < CACHE_MS) { done(r); return }
        }
        thread(name = "dns-check", isDaemon = true) {
            val r = checkNow(h)
            Log.i("DnsCheck", "$h: $r")
            // Bara TV_DNS_FAILS cachas; UNKNOWN ska få ett nytt försök nästa gång
            if (r == Result.TV_DNS_FAILS) cache[h] = r to System.currentTimeMillis()
            // The result is posted to the main looper, so done never runs on this thread.
            main.post { done(r) }
        }
    }

    /**
     * Blocks on the network, so call it off the main thread. The first resolver that gives a
     * usable answer decides. HTTP errors and exceptions move on to the next resolver, and UNKNOWN
     * is returned when none answers.
     */
    fun checkNow(host: String): Result {
        for (url in resolvers) {
            try {
                val answered = query(url + URLEncoder.encode(host, "UTF-8"))
                    ?: continue  // inget användbart svar – prova nästa
                return if (answered) Result.TV_DNS_FAILS else Result.UNKNOWN
            } catch (e: Exception) {
                Log.w("DnsCheck", "$url: $e")
            }
        }
        return Result.UNKNOWN
    }

    /** true = publik DNS gav ett svar med adresser; false = inget svar; null = HTTP-fel */
    private fun query(url: String): Boolean? {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 4000
            readTimeout = 4000
            setRequestProperty("Accept", "application/dns-json")
        }
        try {
            // null makes checkNow try the next resolver instead of treating this as "no address".
            if (conn.responseCode != 200) return null
            val body = conn.inputStream.bufferedReader().use { it.readText() }
            val json = JSONObject(body)
            val answer = json.optJSONArray("Answer")
            // Only Status 0 together with a non-empty Answer array counts as the host being known.
            return json.optInt("Status", -1) == 0 && answer != null && answer.length() > 0
        } finally {
            conn.disconnect()
        }
    }

    private fun isLocal(h: String): Boolean {
        if (h == "localhost" || h.endsWith(".local") || h.endsWith(".lan")) return true
        // Privata IP-adresser, rena IP-adresser och namn utan punkt räknas som lokala
        return Regex("^(10|127|192\\.168|172\\.(1[6-9]|2\\d|3[01]))\\.").containsMatchIn(h)
            || h.matches(Regex("^[\\d.]+$"))
            || !h.contains('.')
    }
}
