package se.velvalio.player

import android.content.Context
import android.os.Handler
import android.os.Looper
import org.json.JSONArray
import org.json.JSONObject

/** Favoriter: sparade adresser med ett namn, lagrade som JSON i "prefs". */
object Favorites {

    /** En favorit; media ([isMedia]) öppnas i spelaren, allt annat i webbläsaren. */
    data class Favorite(val name: String, val url: String) {
        val isMedia: Boolean get() = Watches.MEDIA.containsMatchIn(url)
    }

    private const val KEY = "favorites"

    private lateinit var app: Context
    private val main = Handler(Looper.getMainLooper())
    private val listeners = mutableListOf<() -> Unit>()

    fun init(context: Context) {
        app = context.applicationContext
    }

    @Synchronized
    fun all(): List<Favorite> {
        // Unreadable stored data reads as an empty list.
        val arr = try { JSONArray(prefs().getString(KEY, "[]")) } catch (_: Exception) { JSONArray() }
        return (0 until arr.length()).mapNotNull { i ->
            arr.optJSONObject(i)?.let { o ->
                o.optString("url").takeIf { it.isNotBlank() }?.let { Favorite(o.optString("name").ifBlank { it }, it) }
            }
        }
    }

    /** Sparar adressen (normaliserad); utan namn blir adressen utan schema namnet. En adress som
     *  redan finns ersätts och hamnar sist. */
    fun add(url: String, name: String? = null) {
        val u = UrlInput.normalize(url)
        synchronized(this) {
            save(all().filterNot { it.url == u } + Favorite(name ?: u.substringAfter("://").removePrefix("www."), u))
        }
        notifyChanged()
    }

    fun remove(url: String) {
        synchronized(this) { save(all().filterNot { it.url == url }) }
        notifyChanged()
    }

    fun addListener(l: () -> Unit) = synchronized(listeners) { listeners.add(l) }
    fun removeListener(l: () -> Unit) = synchronized(listeners) { listeners.remove(l) }

    /** För fjärren: namn, adress och om den spelas direkt. */
    fun toJson(): JSONArray = JSONArray().apply {
        all().forEach { put(JSONObject().put("name", it.name).put("url", it.url).put("media", it.isMedia)) }
    }

    private fun notifyChanged() {
        RemoteHub.touch()
        val ls = synchronized(listeners) { listeners.toList() }
        main.post { ls.forEach { it() } }
    }

    private fun save(list: List<Favorite>) {
        val arr = JSONArray()
        list.forEach { arr.put(JSONObject().put("name", it.name).put("url", it.url)) }
        prefs().edit().putString(KEY, arr.toString()).apply()
    }

    private fun prefs() = app.getSharedPreferences("prefs", Context.MODE_PRIVATE)
}
