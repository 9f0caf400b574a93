/*
 * Implements OkHttp's Dns hook. lookup normalizes the host and serves a cached answer while it is
 * still valid. Otherwise it asks each JSON DNS-over-HTTPS endpoint in turn through query, and
 * falls back to the system resolver when none of them produced addresses. The cache and tipHosts
 * maps are shared by every calling thread, hence the concurrent maps. needsTip only reads what
 * lookup recorded, so it reports a host only after a lookup for that host has run and failed.
 */
package se.velvalio.player

import android.util.Log

import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.URL
import java.net.URLEncoder
import java.net.UnknownHostException
import java.util.concurrent.ConcurrentHashMap

import okhttp3.Dns

import org.json.JSONObject

/**
 * Resolves names over DNS-over-HTTPS to resolvers addressed by plain IP, so
 * the lookup itself needs no name resolution. Falls back to the system
 * resolver when no resolver returned addresses. If every resolver failed and
 * the system lookup failed too, the host is remembered (about ten minutes) so
 * a tip can be shown for it.
 */
object SecureDns : Dns {
  private const val TAG = "SecureDns"

  // IP-literal resolvers: reaching these involves no name lookup at all. The setting
  // enkel.doh.resolvers (a comma-separated list of the same form) points lookups elsewhere.
  @Volatile
  var resolvers: List<String> = System.getProperty("enkel.doh.resolvers")?.split(',') ?: listOf(
    "https://8.8.8.8/resolve?type=A&name=",
    "https://1.1.1.1/dns-query?type=A&name=",
  )

  /**
   * A cached answer; until is an absolute wall-clock time in milliseconds, compared with
   * System.currentTimeMillis() in lookup.
   */
  private class Entry(val addrs: List<InetAddress>, val until: Long)

  private val cache = ConcurrentHashMap<String, Entry>()
  /** Hosts that no resolver answered for and the system resolver could not
   *  resolve either, with the time of that failure. */
  private val tipHosts = ConcurrentHashMap<String, Long>()

  /**
   * Read on every lookup from network threads; when false, lookups go straight to the system
   * resolver and the cache is neither read nor filled.
   */
  @Volatile
  var enabled = true

  override fun lookup(hostname: String): List<InetAddress> {
    // Normalized the same way as in needsTip, so "Example.COM." and "example.com" share one cache
    // key and one tip key.
    val host = hostname.trim().lowercase().removeSuffix(".")
    if (!enabled || isLocal(host)) return InetAddress.getAllByName(host).toList()
    cache[host]?.let { if (it.until > System.currentTimeMillis()) return it.addrs }
    // Set once a resolver answered, even if the answer had no addresses.
    var answered = false
    for (endpoint in resolvers) {
      val ans = try {
        query(endpoint + URLEncoder.encode(host, "UTF-8"))
      } catch (e: Exception) {
        Log.w(TAG, "$endpoint: $e")
        null
      }
      // A thrown error or a null from query (non-200 reply, unexpected Status) moves on to the
      // next endpoint and leaves answered false.
      val (addrs, ttl) = ans ?: continue
      if (addrs.isNotEmpty()) {
        // The TTL is clamped to 60..3600 s, and query never reports more than 300, so a record TTL
        // of 30 is cached for 60 s and one of 7200 for 300 s.
        cache[host] = Entry(addrs, System.currentTimeMillis() + ttl.coerceIn(60, 3600) * 1000L)
        tipHosts.remove(host)
        return addrs
      }
      // An empty but valid answer, such as a name that does not exist, ends the loop without
      // trying the remaining endpoints.
      answered = true
      break
    }
    // No usable answer: ask the system resolver. Remember the host only when
    // no resolver answered at all and the system lookup failed as well.
    try {
      return InetAddress.getAllByName(host).toList()
    } catch (e: UnknownHostException) {
      if (!answered) tipHosts[host] = System.currentTimeMillis()
      throw e
    }
  }

  /** True when the host's last lookup failed everywhere within the last
   *  ten minutes. */
  fun needsTip(host: String?): Boolean {
    host ?: return false
    val h = host.trim().lowercase().removeSuffix(".")
    return tipHosts[h]?.let { System.currentTimeMillis() - it < 600_000 } == true
  }

  private fun query(url: String): Pair<List<InetAddress>, Int>? {
    val conn = URL(url).openConnection() as HttpURLConnection
    return try {
      conn.connectTimeout = 3000
      conn.readTimeout = 3000
      conn.setRequestProperty("Accept", "application/dns-json")
      if (conn.responseCode != 200) return null
      val json = JSONObject(conn.inputStream.reader().buffered().use { it.readText() })
      val status = json.optInt("Status", -1)
      // Only Status 0 (no error) and 3 (name does not exist) count as answers; status 3 yields an
      // empty address list.
      if (status != 0 && status != 3) return null
      val answers = json.optJSONArray("Answer")
      val addrs = mutableListOf<InetAddress>()
      var ttl = 300
      for (i in 0 until (answers?.length() ?: 0)) {
        val a = answers!!.optJSONObject(i) ?: continue
        if (a.optInt("type") != 1) continue // A records only
        val data = a.optString("data")
        if (!IPV4.matches(data)) continue
        // getByAddress builds the address from the four octets without any lookup, labelled with
        // the record's own name.
        addrs.add(InetAddress.getByAddress(a.optString("name").removeSuffix("."),
          data.split('.').map { it.toInt().toByte() }.toByteArray()))
        ttl = minOf(ttl, a.optInt("TTL", 300))
      }
      addrs to ttl
    } finally {
      conn.disconnect()
    }
  }

  /** Names that are not sent to a public DoH service: local suffixes,
   *  single-label names and IP literals. */
  fun isLocal(h: String): Boolean =
    h == "localhost" || h.endsWith(".local") || h.endsWith(".lan") || h.endsWith(".home") ||
    !(h.contains('.') && !IPV4.matches(h) && !h.contains(':')) // single-label, IPv4 or IPv6 literal

  private val IPV4 = Regex("""^\d{1,3}(\.\d{1,3}){3}$""")
}
