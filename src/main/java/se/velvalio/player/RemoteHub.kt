/*
 * Keeps one attached activity and a snapshot of its screen name, link and announced text field,
 * and raises a version counter under a lock whenever that snapshot changes. Activities register
 * through attach and detach, and updateLink, fieldFocused, fieldBlurred, textDialog and watchField
 * refresh parts of the snapshot. Those refresh calls take effect only for the activity that is
 * currently attached. A remote side reads status() as JSON and can block in awaitChange until the
 * version passes the value it last saw. Commands go through dispatch, which tries a visible text
 * dialog, then the activity's own RemoteTarget handler, then a text field, and finally the generic
 * navigation actions, in that order.
 */
package se.velvalio.player

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import org.json.JSONObject
import kotlin.math.max
import kotlin.math.min

/**
 * Verbindet die sichtbare Aktivität mit der Fernsteuerung: Status,
 * Versionszähler und Verteilung der Befehle. Aktivitäten melden sich per
 * [attach] an und per [detach] wieder ab.
 */
object RemoteHub {

    /**
     * Monitor shared by changed() and awaitChange(); version is raised and waited on under it, so
     * a waiter cannot miss the notifyAll between its check and its wait.
     */
    private val lock = Object()

    /**
     * Raised once per changed() call; status() reports it so a poller can pass it back as since to
     * awaitChange.
     */
    @Volatile private var version: Int = 0

    @Volatile private var current: Activity? = null

    @Volatile private var screen: String = "none"

    @Volatile private var link: Pair<String, String?>? = null

    /**
     * Snapshot reported under "field" in status(); null when no text field is announced.
     */
    @Volatile private var field: Field? = null

    /**
     * Each announcement gets a fresh id, so a client can tell a new report from the same text seen
     * again; two focus reports in a row give ids 1 and then 2.
     */
    private var fieldSeq = 0

    /**
     * With password true, status() sends an empty value instead of the text.
     */
    data class Field(val id: Int, val value: String, val hint: String, val password: Boolean)

    /**
     * Set by textDialog; nativeField prefers it over the activity's focused view, but only while
     * the dialog is showing.
     */
    @Volatile private var dialogField: Pair<Dialog, EditText>? = null

    /**
     * Replaces any previously attached activity without checking it; the field snapshot comes from
     * whatever EditText already has focus and always has password false.
     */
    fun attach(activity: Activity, screenName: String) {
        current = activity
        screen = screenName
        link = (activity as? RemoteTarget)?.currentLink()
        field = (activity.currentFocus as? EditText)?.let {
            Field(++fieldSeq, it.text.toString(), it.hint?.toString().orEmpty(), false)
        }
        changed()
    }

    fun detach(activity: Activity) {
        // Nur die gerade angemeldete Aktivität kann sich lösen.
        if (current !== activity) return
        // Everything is cleared before changed(), so a waiter that wakes sees the screen name
        // "none" and no link or field.
        current = null
        screen = "none"
        link = null
        field = null
        changed()
    }

    fun isActive(): Boolean = current != null

    /** Das aktuelle Ziel, falls es Befehle verarbeiten kann. */
    fun target(): RemoteTarget? = current as? RemoteTarget

    /** Meldet eine Zustandsänderung, ohne die Anmeldung zu ändern. */
    fun touch() = changed()

    /**
     * Builds a fresh object on each call; video, player, playlist, url and field are added only
     * when their source is non-null, so an absent key means "not available" rather than an empty
     * value.
     */
    fun status(): JSONObject = JSONObject()
        .put("screen", screen)
        .put("version", version)
        // Zähler und Anzahl ungesehener Treffer der Beobachtungen.
        .put("watches", Watches.version)
        .put("watch_new", Watches.newCount())
        .put("archives", Archives.version)
        .put("immersive", (current as? RemoteTarget)?.inFullscreen() == true)
        .also { o -> (current as? RemoteTarget)?.videoButton()?.let { b ->
            o.put("video", JSONObject().put("state", b.state).put("label", b.label)
                .put("enabled", b.enabled)) } }
        .also { o -> (current as? RemoteTarget)?.playerInfo()?.let { o.put("player", it) } }
        .also { o -> (current as? RemoteTarget)?.playlistPosition()?.let { (i, n) ->
            o.put("playlist", JSONObject().put("index", i).put("count", n)) } }
        .also { o -> link?.let { (u, t) ->
            o.put("url", u)
            // A null title leaves the key out rather than writing null.
            if (t != null) o.put("title", t)
        } }
        // Passwortfelder melden nur ihre Anwesenheit, nie den Wert.
        .also { o -> field?.let { f ->
            o.put("field", JSONObject()
                .put("id", f.id).put("hint", f.hint).put("password", f.password)
                .put("value", if (f.password) "" else f.value)) } }

    /** Liest die aktuelle Adresse der angemeldeten Aktivität neu ein. */
    fun updateLink(activity: Activity) {
        // Ignores reports from an activity that is no longer attached, for example one still
        // finishing after another has resumed.
        if (current !== activity) return
        link = (activity as? RemoteTarget)?.currentLink()
        changed()
    }

    /** Meldet ein fokussiertes Textfeld (Wert und Hinweis gekürzt). */
    fun fieldFocused(activity: Activity, value: String, hint: String, password: Boolean = false) {
        if (current !== activity) return
        // The value is cut to 2000 characters and the hint to 80, which keeps status() bounded.
        field = Field(++fieldSeq, value.take(2000), hint.take(80), password)
        changed()
    }

    /** Meldet einen Textdialog mitsamt Feld; beim Schließen des Dialogs
     *  wird das Feld wieder abgemeldet. */
    fun textDialog(activity: Activity, dialog: Dialog, edit: EditText, password: Boolean = false) {
        // Stored before announcing so the dismiss listener can compare identity; when a newer
        // dialog replaces this one, the older dialog's dismiss does nothing.
        dialogField = dialog to edit
        fieldFocused(activity, edit.text.toString(), edit.hint?.toString().orEmpty(), password)
        // setOnDismissListener keeps a single listener, so this replaces any listener the caller
        // set earlier.
        dialog.setOnDismissListener {
            if (dialogField?.first === dialog) {
                dialogField = null; fieldBlurred(activity)
            }
        }
    }

    /** Das Feld eines sichtbaren Textdialogs, sonst das fokussierte Feld der Aktivität. */
    fun nativeField(act: Activity): EditText? =
        dialogField?.takeIf { it.first.isShowing }?.second ?: act.currentFocus as? EditText

    /** Meldet das Textfeld wieder ab. */
    fun fieldBlurred(activity: Activity) {
        // Returning early when no field is announced avoids a version bump with nothing changed.
        if (current !== activity || field == null) return
        field = null
        changed()
    }

    private fun changed() {
        synchronized(lock) {
            version++
            lock.notifyAll()
        }
    }

    /** Meldet das Feld kurz nach Fokuserhalt an und beim Fokusverlust ab. */
    fun watchField(activity: Activity, edit: EditText) {
        // Announces the field only if it still has focus when this runs, 400 ms after gaining it,
        // so focus passing quickly through a field is not reported.
        val arm = Runnable {
            if (edit.hasFocus()) {
                fieldFocused(activity, edit.text.toString(), edit.hint?.toString().orEmpty())
            }
        }
        edit.setOnFocusChangeListener { v, hasFocus ->
            v.removeCallbacks(arm)
            // Each focus change first cancels a pending announcement, so losing focus within 400
            // ms just blurs without a late report.
            if (hasFocus) v.postDelayed(arm, 400L) else fieldBlurred(activity)
        }
    }

    /** Wartet, bis die Version über `since` steigt oder die Zeit abgelaufen ist. */
    fun awaitChange(since: Int, timeoutMs: Long) {
        // The deadline is absolute, so a wake-up that does not push version past since waits only
        // for the time left; with a 5000 ms timeout and a wake-up after 2000 ms, it waits about
        // 3000 ms more.
        val deadline = System.currentTimeMillis() + timeoutMs
        synchronized(lock) {
            // Returns at once if the version already exceeds since; a timeout returns silently, so
            // the caller must re-read status() to learn which case happened.
            while (version <= since) {
                val left = deadline - System.currentTimeMillis()
                if (left <= 0) break
                lock.wait(left)
            }
        }
    }

    fun normalizeUrl(raw: String): String = UrlInput.normalize(raw)

    /** Übernimmt einen nicht leeren Wert aus dem Befehl als Intent-Extra. */
    private fun copyExtra(cmd: JSONObject, intent: Intent, key: String, extra: String) {
        // optString gives "" for a missing key, so both missing and blank values skip the extra.
        cmd.optString(key).takeUnless { it.isNullOrBlank() }?.let { intent.putExtra(extra, it) }
    }

    fun playerIntent(context: Context, cmd: JSONObject): Intent? {
        // A single "url" wins; otherwise the first entry of "urls" is used; null is returned when
        // neither is non-blank.
        val url = cmd.optString("url").takeUnless { it.isNullOrBlank() }
            ?: cmd.optJSONArray("urls")?.optString(0).takeUnless { it.isNullOrBlank() }
            ?: return null
        return Intent(context, PlayerActivity::class.java).setData(Uri.parse(normalizeUrl(url)))
            .also { intent ->
                copyExtra(cmd, intent, "referer", "referer")
                // The referer is copied under two extra names.
                copyExtra(cmd, intent, "referer", "source_page")
                copyExtra(cmd, intent, "cookie", "cookie")
                copyExtra(cmd, intent, "user_agent", "user_agent")
                copyExtra(cmd, intent, "mime", "mime")
                // The whole urls array becomes the playlist, including the entry already used as
                // the intent data.
                cmd.optJSONArray("urls")?.let { a ->
                    intent.putStringArrayListExtra("playlist",
                        ArrayList((0 until a.length()).map { a.optString(it) }))
                }
                cmd.optJSONArray("titles")?.let { a ->
                    intent.putStringArrayListExtra("titles",
                        ArrayList((0 until a.length()).map { a.optString(it) }))
                }
            }
    }

    /**
     * Führt einen Befehl auf der aktuellen Aktivität aus: erst ein offener
     * Textdialog, dann das Ziel selbst, dann ein Textfeld, zuletzt die
     * allgemeinen Aktionen.
     */
    fun dispatch(cmd: JSONObject) {
        // Runs before the attached check, so it happens for every command, even with no activity
        // attached.
        Idle.poke()
        val act = current ?: return
        val action = cmd.optString("action")

        // "Zurück" schließt zuerst einen sichtbaren Textdialog.
        if (action == "back") {
            // Only "back" is intercepted here; the dialog's dismiss listener then clears
            // dialogField and the announced field.
            dialogField?.first?.takeIf { it.isShowing }?.let { it.dismiss(); return }
        }

        // A false result falls through to the text-field and generic handling below, so the same
        // action can also run there.
        val definitelyHandled = act is RemoteTarget && act.onRemoteCommand(action, cmd)
        if (definitelyHandled) return

        val f = nativeField(act)
        if (f != null) {
            val imeDefault = EditorInfo.IME_ACTION_DONE
            when (action) {
                "set_text" -> {
                    f.setText(cmd.optString("text")); f.setSelection(f.text.length)
                    // When the field declares no IME action, DONE is sent; a field set to
                    // actionSearch keeps search.
                    if (cmd.optBoolean("submit")) f.onEditorAction((f.imeOptions and EditorInfo.IME_MASK_ACTION)
                        .let { if (it != 0) it else imeDefault })
                    hideKeyboard(act, f)
                    return
                }
                "text" -> { // an der Cursorposition einfügen bzw. Auswahl ersetzen
                    val t = cmd.optString("text")
                    // A negative selection (no cursor) counts as position 0, and min/max order the
                    // two ends, so a backwards selection 5..2 replaces 2..5.
                    val s = f.selectionStart.coerceAtLeast(0)
                    val e = f.selectionEnd.coerceAtLeast(0)
                    f.text.replace(min(s, e), max(s, e), t)
                    hideKeyboard(act, f)
                    return
                }
                "backspace" -> {
                    val pos = f.selectionStart
                    // Removes one character before the cursor only; a selection is not deleted as
                    // a whole, and at position 0 or with no cursor (-1) nothing happens.
                    if (pos > 0) f.text.delete(pos - 1, pos)
                    return
                }
                "enter" -> {
                    f.onEditorAction((f.imeOptions and EditorInfo.IME_MASK_ACTION)
                        .let { if (it != 0) it else imeDefault })
                    hideKeyboard(act, f)
                    return
                }
            }
        }

        // Reached when no text-field branch returned; an unknown action does nothing.
        when (action) {
            "open_player" -> {
                // When Germany.isCode accepts the url, Germany.showDialog runs instead of opening
                // a player.
                if (Germany.isCode(cmd.optString("url"))) {
                    Germany.showDialog(act); return
                }
                playerIntent(act, cmd)?.let { act.startActivity(it) }
            }
            "open_browser" -> {
                if (Germany.isCode(cmd.optString("url"))) { Germany.showDialog(act); return }
                act.startActivity(Intent(act, BrowserActivity::class.java)
                    .also { i -> UrlInput.parse(cmd.optString("url"), true)?.let {
                        i.setData(Uri.parse(it.url)).putExtra("auto_https", it.autoHttps)
                    } })
            }
            "open_watch" -> openWatchHit(act, cmd.optString("url"))
            "screensaver" ->
                act.startActivity(Intent(act, ScreensaverActivity::class.java))
            "back" -> { // wie ein Druck auf die Zurück-Taste
                // Sends a down and up pair, as a real key press produces.
                act.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
                act.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
            }
            "home" -> goHome(act)
        }
    }

    /** Kehrt zur vorhandenen Hauptaktivität zurück, außer sie ist schon vorne. */
    fun goHome(act: Activity) {
        // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity in the task to the front and
        // finishes the activities above it, instead of stacking a new one.
        if (act is MainActivity) return
        act.startActivity(Intent(act, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP))
    }

    /** Öffnet einen Treffer: Medien direkt im Player, sonst im Browser mit Autoplay. */
    fun openWatchHit(act: Activity, url: String) {
        // Only strings starting with "http" (http and https) are opened; anything else is ignored.
        if (!url.startsWith("http")) return
        // A Favorite with an empty first argument is built only to read isMedia for the url.
        if (Favorites.Favorite("", url).isMedia) {
            act.startActivity(Intent(act, PlayerActivity::class.java).setData(Uri.parse(url))); return
        }
        // A player is finished before the browser opens, so it does not stay beneath it; media
        // hits start a player without finishing the current activity.
        if (act is PlayerActivity) act.finish()
        act.startActivity(Intent(act, BrowserActivity::class.java)
            .setData(Uri.parse(url)).putExtra("auto_play", true)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP))
    }

    private fun hideKeyboard(act: Activity, f: EditText) {
        // If the service is unavailable, nothing happens.
        act.getSystemService(InputMethodManager::class.java)
            ?.hideSoftInputFromWindow(f.windowToken, 0)
    }
}
