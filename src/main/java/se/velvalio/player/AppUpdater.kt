package se.velvalio.player

import android.app.Activity
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * Uppdateraren. Tre delar:
 *
 * 1. [checkForUpdate] läser versionsinfon (en liten JSON-fil)
 *    och anger om något nyare finns.
 * 2. [downloadAndInstall] laddar ner APK:n och lämnar över installationen
 *    åt Androids egen installatör, med en bekräftelsedialog.
 * 3. [isOwnUpdate] avgör om en adress pekar på appens egen uppdatering.
 */
object AppUpdater {

    // Uppdateringsservern; inställningen enkel.update.server pekar den någon annanstans.
    private val SERVER = Uri.parse(System.getProperty("enkel.update.server") ?: "https://updates.example")
    /**
     * With the base server this resolves to <server>/enkelplayer/version.json, and checkForUpdate
     * adds a ?t= query to it on each request.
     */
    private val VERSION_URL = "$SERVER/enkelplayer/version.json"
    val APK_URL = "$SERVER/enkelplayer/enkel-player-tv.apk"

    // Enda värd appen ska ladda ner en APK ifrån. Vitlistan kräver också
    // en av våra sökvägar.
    private val HOST = SERVER.host

    @Volatile private var busy = false
    private val main = Handler(Looper.getMainLooper())

    /** Kollar på en bakgrundstråd. Anropar onNewer på huvudtråden om det finns en nyare version. */
    fun checkForUpdate(context: Context, onNewer: (String) -> Unit) {
        // Only the application context is captured by the worker thread, not the caller's context.
        val appContext = context.applicationContext
        thread(isDaemon = true, name = "update-check") {
            try {
                // Tidsstämpeln och useCaches = false undviker cachade svar.
                val conn = URL("$VERSION_URL?t=${System.currentTimeMillis()}")
                    .openConnection() as HttpURLConnection
                conn.connectTimeout = 8000
                conn.readTimeout = 8000
                conn.useCaches = false
                // A reply other than 200 ends the check without calling onNewer.
                if (conn.responseCode != 200) return@thread
                val json = JSONObject(
                    conn.inputStream.bufferedReader().use { it.readText() })
                conn.disconnect()

                // getLong throws if versionCode is missing, and the catch then swallows it, so no
                // callback is made. A missing versionName falls back to the number as text, so 42
                // becomes "42".
                val latest = json.getLong("versionCode")
                val name = json.optString("versionName", latest.toString())
                val current = versionCode(
                    appContext.packageManager.getPackageInfo(appContext.packageName, 0))
                // Only a strictly higher code counts. Latest 42 against installed 41 posts
                // onNewer, while 42 against 42 does nothing.
                if (latest > current) {
                    main.post { onNewer(name) }
                }
            } catch (e: Exception) {
                // Ingen uppdatering kunde kollas, inget att göra åt det här.
            }
        }
    }

    /** Installerad versionstext. */
    fun installedVersionName(context: Context): String =
        context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "?"

    fun isOwnUpdate(url: String): Boolean {
        val u = Uri.parse(url)
        val host = u.host ?: return false
        if (u.scheme != SERVER.scheme || u.port != SERVER.port) return false
        if (host != HOST && host != "www.$HOST") return false
        val path = u.path ?: return false
        return path == "/tv" || (path.startsWith("/enkelplayer/") && path.endsWith(".apk"))
    }

    /**
     * Laddar ner [url] och startar installatören. Bekräftelsedialogen visas
     * av Android själv, vi avgör bara att det är rätt fil.
     */
    fun downloadAndInstall(activity: Activity, url: String) {
        // A call made while a download is in progress returns without a toast.
        if (busy) return
        busy = true
        toast(activity, "Laddar ner uppdateringen…")
        val appContext = activity.applicationContext
        thread(isDaemon = true, name = "app-update") {
            // The name is fixed, so each download overwrites the previous file. mkdirs creates the
            // updates directory when it is missing.
            val f = File(File(appContext.cacheDir, "updates").apply { mkdirs() },
                "enkel-player.apk")
            try {
                download(url, f)
                // busy clears once install has read the file, so a new download can't overwrite it.
                main.post { try { install(activity, f) } finally { busy = false } }
            } catch (e: Exception) {
                // Any failure, such as the HTTP status, a wrong final address or an IO error,
                // removes the partial file and clears busy so that a retry can start.
                f.delete()
                busy = false
                main.post { toast(activity, "Kunde inte ladda ner uppdateringen (${e.message})") }
            }
        }
    }

    private fun download(url: String, dest: File) {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = 15000
        conn.readTimeout = 30000
        conn.instanceFollowRedirects = true
        if (conn.responseCode != 200) throw IllegalStateException("servern svarade ${conn.responseCode}")
        // Slutadressen efter ev. omdirigeringar prövas också.
        val finalUrl = conn.url.toString()
        // The check uses the address the connection ended up at, so a redirect away from the
        // update host is rejected before anything is written to dest.
        if (!isOwnUpdate(finalUrl)) throw IllegalStateException("fel adress")
        conn.inputStream.use { input -> FileOutputStream(dest).use { input.copyTo(it) } }
        conn.disconnect()
    }

    private fun install(activity: Activity, file: File) {
        val pm = activity.packageManager
        // This returns null for a file that cannot be parsed as a package, and that case is
        // rejected the same way as a foreign package name.
        val info = pm.getPackageArchiveInfo(file.path, 0)
        if (info == null || info.packageName != activity.packageName) {
            file.delete()
            toast(activity, "Filen är inte Enkel Player")
            return
        }
        // Skydd mot bakåtuppdatering.
        val current = pm.getPackageInfo(activity.packageName, 0)
        // With installed 42, an archive of 41 is refused as older and 42 as the same version. Only
        // 43 or higher reaches the session.
        if (versionCode(info) < versionCode(current)) {
            file.delete()
            toast(activity, "Du har redan en nyare version (${current.versionName})")
            return
        }
        if (versionCode(info) == versionCode(current)) {
            file.delete()
            toast(activity, "Du har redan senaste versionen (${current.versionName})")
            return
        }

        // Installerar via en PackageInstaller-session; resultatet tas emot av InstallResultReceiver.
        try {
            val installer = pm.packageInstaller
            val params = PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
                setAppPackageName(activity.packageName)
            }
            val sessionId = installer.createSession(params)
            installer.openSession(sessionId).use { session ->
                session.openWrite("enkel-player.apk", 0, file.length()).use { out ->
                    file.inputStream().use { it.copyTo(out) }
                    // fsync makes the session's copy durable before the stream closes and the
                    // session is committed.
                    session.fsync(out)
                }
                val statusIntent = Intent(activity, InstallResultReceiver::class.java)
                val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                    if (Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_MUTABLE else 0
                // Using sessionId as the request code keeps each session's PendingIntent separate.
                // From API 31 the intent must be mutable so the installer can add its status
                // extras.
                val pi = PendingIntent.getBroadcast(activity, sessionId, statusIntent, flags)
                // commit returns at once. The outcome is delivered to InstallResultReceiver later.
                session.commit(pi.intentSender)
            }
        } catch (e: Exception) {
            toast(activity, "Kunde inte starta installationen (${e.message})")
        } finally {
            // The file has already been copied into the session, so it is deleted whether the
            // commit succeeded or threw.
            file.delete()
        }
    }

    /**
     * From API 28 the full long code is read. Older versions have only the int versionCode.
     */
    private fun versionCode(info: PackageInfo): Long =
        if (Build.VERSION.SDK_INT >= 28) info.longVersionCode else info.versionCode.toLong()

    private fun toast(activity: Activity, text: String) =
        Toast.makeText(activity, text, Toast.LENGTH_LONG).show()

    /** Tar emot installationsstatusen och startar bekräftelsedialogen. */
    class InstallResultReceiver : BroadcastReceiver() {
        @Suppress("DEPRECATION")
        override fun onReceive(context: Context, intent: Intent) {
            // If the status extra is missing, it defaults to failure and ends in the error toast.
            when (intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)) {
                PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                    // The typed getParcelableExtra is used from API 33. A missing confirmation
                    // intent ends handling silently.
                    val confirm = if (Build.VERSION.SDK_INT >= 33) {
                        intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
                    } else {
                        intent.getParcelableExtra(Intent.EXTRA_INTENT)
                    } ?: return
                    // The receiver's context is not an Activity, so starting the confirmation
                    // dialog needs a new task.
                    confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    context.startActivity(confirm)
                }
                // Success and a user abort show nothing.
                PackageInstaller.STATUS_SUCCESS, PackageInstaller.STATUS_FAILURE_ABORTED -> return
                else -> Toast.makeText(context,
                    "Uppdateringen misslyckades: ${intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE) ?: "okänt fel"}",
                    Toast.LENGTH_LONG).show()
            }
        }
    }
}
