/*
 * Stand-in for the app's update server: serves /enkelplayer/version.json, made from the APK that
 * it offers (its versionCode and versionName, read with aapt), and the APK itself at
 * /enkelplayer/enkel-player-tv.apk. The build makes that APK of this package with a higher
 * versionCode (target/stubs/update.apk). Point the app at it with enkel.update.server=[url].
 */
package se.velvalio.player.stubs

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.TimeUnit
import org.json.JSONObject

class UpdateServer(var apk: File = File("target/stubs/update.apk")) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/enkelplayer/") { ex ->
            val (code, type, body) = when (ex.requestURI.path) {
                "/enkelplayer/version.json" -> Triple(200, "application/json", version().toString().toByteArray())
                "/enkelplayer/enkel-player-tv.apk" -> Triple(200, "application/vnd.android.package-archive", apk.readBytes())
                else -> Triple(404, "text/plain", ByteArray(0))
            }
            ex.responseHeaders.add("Content-Type", type)
            ex.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        server.start()
    }

    /** versionCode and versionName as aapt reads them from the APK. */
    private fun version(): JSONObject {
        val aapt = ProcessBuilder("aapt", "dump", "badging", apk.path).redirectErrorStream(true).start()
        val line = aapt.inputStream.bufferedReader().readLine().orEmpty()
        aapt.waitFor(10, TimeUnit.SECONDS)
        fun field(name: String) = Regex("$name='([^']*)'").find(line)?.groupValues?.get(1).orEmpty()
        return JSONObject().put("versionCode", field("versionCode").toLong()).put("versionName", field("versionName"))
    }

    override fun close() = server.stop(0)
}
