package se.velvalio.player

import android.content.Context
import android.net.Uri

import org.json.JSONObject

/**
 * Per-site play modes: `AUTO`, `CLICK` and `PAGE`. A stored `PAGE` mode expires after a week.
 *
 * Keyed by site (host minus "www.", lowercased), stored under one JSON map in the shared "prefs" file.
 */
object PlayModes {
    enum class Mode { AUTO, CLICK, PAGE }
    private const val KEY = "play_modes"
    /**
     * 7 * 24 * 3600 * 1000 = 604,800,000 ms.
     */
    private const val PAGE_TTL_MS = 7L * 24 * 3600 * 1000 // a PAGE mode expires after a week

    private fun site(url: String?): String? =
        url?.let { Uri.parse(it) }?.host?.removePrefix("www.")?.lowercase()

    private fun prefs(ctx: Context) =
        ctx.getSharedPreferences("prefs", Context.MODE_PRIVATE)

    /**
     * Unreadable JSON reads as an empty map, and the next save overwrites it.
     */
    private fun all(ctx: Context) = try {
        JSONObject(prefs(ctx).getString(KEY, null) ?: "{}")
    } catch (e: Exception) { JSONObject() }

    /** Stored mode for this URL's site, or null if none is stored. A `PAGE` mode older than
     *  [PAGE_TTL_MS] reads back as null. */
    fun get(ctx: Context, url: String?): Mode? {
        val obj = all(ctx)
        val site = site(url) ?: return null
        val entry = obj.optJSONObject(site) ?: return null
        // A missing or unknown mode name reads as no mode stored.
        val mode = try { Mode.valueOf(entry.optString("mode")) } catch (e: Exception) { return null }
        // A PAGE entry without "at" reads as time 0 and so counts as expired.
        if (mode == Mode.PAGE && System.currentTimeMillis() - entry.optLong("at") > PAGE_TTL_MS) return null
        return mode
    }

    fun save(ctx: Context, url: String?, mode: Mode) {
        val site = site(url) ?: return
        val obj = all(ctx)
        // Saving again stamps the current time, restarting a PAGE mode's week.
        obj.put(site, JSONObject().put("mode", mode.name).put("at", System.currentTimeMillis()))
        prefs(ctx).edit().putString(KEY, obj.toString()).apply()
    }

    /** Removes the stored mode for this URL's site, whatever the mode. */
    fun forget(ctx: Context, url: String?) {
        val site = site(url) ?: return
        val obj = all(ctx)
        // Prefs are rewritten only when an entry was actually removed.
        if (obj.remove(site) != null) prefs(ctx).edit().putString(KEY, obj.toString()).apply()
    }
}
