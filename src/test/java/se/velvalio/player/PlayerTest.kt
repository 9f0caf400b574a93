/*
 * Robolectric tests of PlayerActivity that play real bytes from a loopback MediaServer through
 * pass-through decoders registered before each test. A test opens the player either the remote's
 * way, through open_player on RemoteHub, or the browser's way, through an intent that carries a
 * source page. run then steps the main looper in step with wall time, because ExoPlayer loads on
 * its own threads. Together the tests cover the request headers, telling a clip from a live
 * stream, playlist moves, falling back to the page for dead or unplayable media, retry backoff,
 * preload limits, the retry policy and remote steering.
 */
package se.velvalio.player

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.source.LoadEventInfo
import androidx.media3.exoplayer.source.MediaLoadData
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy
import androidx.media3.ui.PlayerView
import java.io.IOException
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlayerTest {
    private val host = Host()
    private val page = "https://page.example/watch"
    /**
     * JUnit makes a new instance per test, so each test gets its own server and an empty requests
     * list. junk.mp4 is 4000 bytes of 7, which no container format matches.
     */
    private val server = MediaServer(mapOf("/clip.wav" to TestMedia.wav(), "/two.wav" to TestMedia.wav(),
        "/live.m3u8" to TestMedia.livePlaylist(3), "/seg0.aac" to TestMedia.adts(), "/seg1.aac" to TestMedia.adts(),
        "/seg2.aac" to TestMedia.adts(), "/junk.mp4" to ByteArray(4000) { 7 }))

    /**
     * The decoders must be registered before a player looks one up, so they are installed before
     * each test.
     */
    @Before
    fun codecs() = Codecs.install()

    @After
    fun close() { host.close(); server.close() }

    /** The player as the remote's open_player starts it. */
    private fun remote(cmd: JSONObject): PlayerActivity {
        // The home screen must be running before a remote command has anything to act on.
        host.launch()
        RemoteHub.dispatch(cmd.put("action", "open_player"))
        host.step()
        return host.top as PlayerActivity
    }
    /** The player as the browser starts it. */
    private fun fromBrowser(url: String, extras: Intent.() -> Unit = {}): PlayerActivity {
        host.launch()
        // The source page set here is what the fallback tests later expect as the data of
        // BrowserActivity's intent.
        host.top.startActivity(Intent(host.top, PlayerActivity::class.java).setData(Uri.parse(url))
            .putExtra(PlayerActivity.EXTRA_SOURCE_PAGE, page).apply(extras))
        host.step()
        return host.top as PlayerActivity
    }
    /**
     * The !! throws if the view has no player attached yet.
     */
    private val PlayerActivity.exo get() = findViewById<PlayerView>(R.id.player_view).player!!
    /** Runs the looper's clock along with real time (ExoPlayer loads on threads of its own) until [until]. */
    private fun run(until: () -> Boolean) {
        // A 30 s wall-clock limit turns a hang into a failure that reports state, playing flag,
        // error and position.
        val end = System.currentTimeMillis() + 30_000
        while (!until()) {
            if (System.currentTimeMillis() > end) fail("timed out: " + (host.top as? PlayerActivity)?.let { it.exo.playbackState.toString() + " " + it.exo.isPlaying + " " + it.exo.playerError + " " + it.exo.currentPosition })
            // Each loop advances the looper 10 ms and sleeps 10 ms of real time, keeping the two
            // clocks roughly together.
            host.step(10); Thread.sleep(10)
        }
    }
    /**
     * READY alone also holds while paused, so playing also requires isPlaying.
     */
    private fun PlayerActivity.playing() = exo.playbackState == Player.STATE_READY && exo.isPlaying
    private fun PlayerActivity.statusText() = findViewById<TextView>(R.id.status).text.toString()
    private fun command(action: String, extra: JSONObject.() -> Unit = {}) {
        RemoteHub.dispatch(JSONObject().put("action", action).apply(extra)); host.step()
    }

    @Test
    fun playsWithThePagesHeaders() {
        val page = server.url("/page.html")
        val p = remote(JSONObject().put("url", server.url("/clip.wav")).put("referer", page)
            .put("cookie", "a=1").put("user_agent", "TV-UA"))
        run { p.playing() }
        val headers = server.requests.first { it.first == "/clip.wav" }.second
        assertEquals(page, headers["referer"])
        assertEquals(server.url(""), headers["origin"])
        assertEquals("a=1", headers["cookie"])
        assertEquals("TV-UA", headers["user-agent"])
        assertEquals("video", RemoteHub.status().getJSONObject("player").getString("kind"))
    }

    @Test
    fun aLiveStreamThroughTheDecoderIsAStream() {
        val p = remote(JSONObject().put("url", server.url("/live.m3u8")))
        // The playlist has three four-second segments, so a position past 4 000 ms shows that
        // playback crossed into seg1.
        run { p.playing() && p.exo.currentPosition > 4_000 }
        assertEquals("stream", p.playerInfo().getString("kind"))
    }

    @Test
    fun playlistMovesWithTheRemoteAndStartsWhereAsked() {
        val p = remote(JSONObject().put("urls", JSONArray().put(server.url("/clip.wav")).put(server.url("/two.wav")))
            .put("titles", JSONArray().put("Ett").put("Två")))
        // Robolectric's audio plays far faster than real time, so each clip here is paused before it starts.
        p.exo.pause()
        run { p.exo.playbackState == Player.STATE_READY }
        assertEquals(2, JSONObject(host.call("GET", "/status").second).getJSONObject("playlist").getInt("count"))
        // playlistPosition gives (index, count) with a zero-based index: the first of two items is
        // 0 to 2.
        assertEquals(0 to 2, p.playlistPosition())
        command("next")
        assertEquals(1 to 2, p.playlistPosition())
        assertEquals("Två", p.currentLink()!!.second)
        command("previous")
        assertEquals(0 to 2, p.playlistPosition())
        p.finish(); host.step()

        // EXTRA_START_MS of 2 000 must put playback at or past 2 s once ready.
        val later = fromBrowser(server.url("/clip.wav")) { putExtra(PlayerActivity.EXTRA_START_MS, 2_000L) }
        later.exo.pause()
        run { later.exo.playbackState == Player.STATE_READY }
        assertTrue(later.exo.currentPosition >= 2_000)
    }

    @Test
    fun deadStreamGoesBackToItsPageForAFreshOne() {
        // /gone.m3u8 is missing, so the server answers its default 404. The player hands back to
        // the source page, asking it for a fresh stream and counting this as refresh 1.
        fromBrowser(server.url("/gone.m3u8"))
        run { host.top is BrowserActivity }
        val back = host.top.intent
        assertEquals(page, back.dataString)
        assertTrue(back.getBooleanExtra("refresh_stream", false))
        assertEquals(server.url("/gone.m3u8"), back.getStringExtra("dead_url"))
        assertEquals(404, back.getIntExtra("dead_code", 0))
        assertEquals(1, back.getIntExtra(PlayerActivity.EXTRA_REFRESH_COUNT, 0))
        host.close()

        // With the refresh count already at 3 there is no further refresh, and the page is asked
        // to play the media itself, with the reason.
        fromBrowser(server.url("/gone.m3u8")) { putExtra(PlayerActivity.EXTRA_REFRESH_COUNT, 3) }
        run { host.top is BrowserActivity }
        assertEquals("Servern svarade 404", host.top.intent.getStringExtra("play_in_page"))
    }

    @Test
    fun unplayableFormatIsLeftToThePage() {
        // Unplayable media sends the user to the page and saves PAGE as that page's play mode.
        fromBrowser(server.url("/junk.mp4"))
        run { host.top is BrowserActivity }
        assertEquals("formatet stöds inte", host.top.intent.getStringExtra("play_in_page"))
        assertEquals(PlayModes.Mode.PAGE, PlayModes.get(host.app, page))
        host.close()

        // Without a source page to go back to, the player stays and shows the reason in its
        // status.
        val alone = remote(JSONObject().put("url", server.url("/junk.mp4")))
        run { alone.statusText() == "Kan inte spelas här: formatet stöds inte" }
    }

    @Test
    fun retriesWaitLongerEachTime() {
        // Every unknown path now answers 500, so the player keeps retrying. The delay doubles, 2 s
        // then 4 s.
        server.missing = 500
        val p = remote(JSONObject().put("url", server.url("/down.wav")))
        run { p.statusText() == "Servern svarade 500 – försöker igen om 2 s" }
        run { p.statusText() == "Servern svarade 500 – försöker igen om 4 s" }
        p.finish(); host.step()

        // In a playlist the reload that a retry makes keeps the item's count.
        val list = remote(JSONObject().put("urls", JSONArray().put(server.url("/down.wav")).put(server.url("/clip.wav"))))
        // The first item fails here as well, and its second retry still shows the 4 s step.
        run { list.statusText() == "Servern svarade 500 – försöker igen om 4 s" }
    }

    @Test
    fun preloadCyclesAndLimitsAClip() {
        val p = remote(JSONObject().put("url", server.url("/clip.wav")))
        run { p.playing() && p.playerInfo().getString("kind") == "video" }
        val button = p.findViewById<Button>(R.id.preload)
        assertTrue(button.text.startsWith("Förladda 5 min · "))
        // A click moves preload from 5 to 10 minutes. limitMs is the minutes in milliseconds, 10 ×
        // 60 000 = 600 000.
        button.performClick(); host.step()
        assertEquals(10, Preload.minutes(p))
        // The Control is a private field, so it is read through reflection.
        val control = PlayerActivity::class.java.getDeclaredField("preload").apply { isAccessible = true }.get(p) as Preload.Control
        assertEquals(600_000, control.limitMs)
        // From 10, the remote's preload command moves to 1 minute, a 60 000 ms limit, and the
        // button text follows.
        command("preload")
        assertEquals(1, Preload.minutes(p))
        assertEquals(60_000, control.limitMs)
        assertTrue(button.text.startsWith("Förladda 1 min · "))
    }

    @Test
    fun patienceGivesUpOnA4xxForVideoOnly() {
        // This builds the load error a 404 on a media chunk gives, at error count 1.
        val error = HttpDataSource.InvalidResponseCodeException(404, "Not Found", null, emptyMap(),
            DataSpec(Uri.parse("https://x.example/a.mp4")), ByteArray(0))
        val info = LoadErrorHandlingPolicy.LoadErrorInfo(LoadEventInfo(0, DataSpec(Uri.parse("https://x.example/a.mp4")), 0),
            MediaLoadData(C.DATA_TYPE_MEDIA), error, 1)
        val patience = Preload.Patience()
        // By default a 4xx still gets a retry delay. With video set, TIME_UNSET means no retry, so
        // the error reaches the player. The minimum retry count for media is unbounded either way.
        assertNotEquals(C.TIME_UNSET, patience.getRetryDelayMsFor(info))
        patience.video = true
        assertEquals(C.TIME_UNSET, patience.getRetryDelayMsFor(info))
        assertEquals(Int.MAX_VALUE, patience.getMinimumLoadableRetryCount(C.DATA_TYPE_MEDIA))
    }

    @Test
    fun remoteCommandsSteerThePlayer() {
        val p = remote(JSONObject().put("url", server.url("/clip.wav")))
        run { p.playing() }
        command("play_pause")
        assertFalse(p.exo.playWhenReady)
        // A seek far before the start stops at 0, and from there 1 500 lands exactly at 1 500.
        command("seek") { put("ms", -60_000) }
        assertEquals(0L, p.exo.currentPosition)
        command("seek") { put("ms", 1_500) }
        assertEquals(1_500L, p.exo.currentPosition)
        command("reload")
        assertEquals("Laddar om…", p.statusText())
        // open_player while a player is on top finishes it and starts a new one for the new URL.
        command("open_player") { put("url", server.url("/two.wav")) }
        assertTrue(p.isFinishing || p.isDestroyed)
        val next = host.top as PlayerActivity
        assertEquals(server.url("/two.wav"), next.intent.dataString)
        command("back")
        assertTrue(host.top is MainActivity)
    }
}
