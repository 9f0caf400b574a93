package se.velvalio.player

import org.json.JSONObject

/**
 * Implemented by activities that accept remote commands. Every member except onRemoteCommand
 * defaults to "absent" or "not supported", so a screen overrides only what it offers.
 * RemoteHub.status reads the state members.
 */
interface RemoteTarget {

    /** Verarbeitet einen Fernbefehl; `true`, wenn er damit erledigt ist. */
    fun onRemoteCommand(action: String, cmd: JSONObject): Boolean

    /** Adresse und Seitentitel für `status`. */
    fun currentLink(): Pair<String, String?>? = null

    /** Liefert die Links der Seite an `done`; `false`, wenn nicht unterstützt. */
    fun pageLinks(done: (List<WatchLogic.Link>) -> Unit): Boolean = false

    /** Ob gerade ein Vollbild angezeigt wird. */
    fun inFullscreen(): Boolean = false

    /** Zustand des Video-Knopfs, falls vorhanden. */
    fun videoButton(): VideoButton? = null

    /** Liefert einen Archivfund an `done`; `false`, wenn nicht unterstützt. */
    fun pageArchive(done: (Archives.Found) -> Unit): Boolean = false

    /** Zustand des Players für `status`. */
    fun playerInfo(): JSONObject? = null

    /** Position in der Wiedergabeliste: Index (0-basiert) und Anzahl. */
    fun playlistPosition(): Pair<Int, Int>? = null

    /** Startet die Auswahl eines Archiveintrags; `false`, wenn nicht unterstützt. */
    fun startArchivePick(): Boolean = false
}
