/*
 * Plays one stream, or a playlist of several URLs, from the launching intent in an ExoPlayer,
 * using request headers and a user agent taken from intent extras. Failures recover in tiers
 * counted by retryCount. Stalls and errors first reload at the same position with growing delays.
 * Past a threshold, or on some HTTP codes, control goes back to the source page in BrowserActivity
 * for a fresh stream, up to MAX_REFRESHES times. After that the playlist item is skipped or
 * playback is given up. The player listener, handler runnables and network callback share the
 * counters and flags below, and most methods need onCreate to have built the player first.
 */
package se.velvalio.player

import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import androidx.annotation.OptIn
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Timeline
import androidx.media3.common.Tracks
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.LoadEventInfo
import androidx.media3.exoplayer.source.MediaLoadData
import androidx.media3.ui.PlayerView
import java.io.IOException
import java.net.UnknownHostException
import org.json.JSONObject

class PlayerActivity : Activity(), RemoteTarget, Idle.Screen {

    private lateinit var player: ExoPlayer
    private lateinit var playerView: PlayerView
    private lateinit var status: TextView
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Failed attempts for the current item. It is reset when playback reaches STATE_READY, and in
     * a playlist when moving to another item for any reason other than a list change.
     */
    private var retryCount = 0
    /**
     * Only set when the extra starts with "http". When it is null, no refresh from the source
     * happens and unplayable shows a status instead of leaving.
     */
    private var sourcePage: String? = null
    /**
     * Arrives through EXTRA_REFRESH_COUNT and is passed on plus one by refreshFromSource. It
     * returns to zero after 60 s of uninterrupted READY state.
     */
    private var refreshCount = 0
    /**
     * The item built from the intent's data URI. currentLink falls back to it before the player
     * exists.
     */
    private var mediaItem: MediaItem? = null
    private var items: List<MediaItem> = emptyList()
    /**
     * Set once DnsCheck reports that the TV's DNS fails for this host. From then on, describe and
     * the stall watchdog show the DNS message.
     */
    private var dnsFailHost: String? = null
    /**
     * The last host sent to DnsCheck. Only an immediate repeat of that same host is skipped.
     */
    private var dnsChecked: String? = null
    /**
     * Response code of the latest player error when its direct cause is an
     * InvalidResponseCodeException, otherwise null.
     */
    private var lastHttpCode: Int? = null
    // Lägger till den döda strömmens adress (och senaste HTTP-kod) i avsiktet.
    private fun deadStream(intent: Intent) {
        // Adds nothing when the current item has no URI.
        val url = player.currentMediaItem?.localConfiguration?.uri?.toString() ?: return
        intent.putExtra("dead_url", url)
        lastHttpCode?.let { intent.putExtra("dead_code", it) }
    }
    /**
     * Becomes true the first time the current item is actually playing. It gates checkDns and the
     * PAGE play-mode fallback.
     */
    private var everPlayed = false

    companion object {
        const val EXTRA_COOKIE = "cookie"
        const val EXTRA_MIME = "mime"
        const val EXTRA_PLAYLIST = "playlist"
        const val EXTRA_PLAY_MODE = "play_mode"
        const val EXTRA_REFERER = "referer"
        const val EXTRA_REFRESH_COUNT = "refresh_count"
        const val EXTRA_SOURCE_PAGE = "source_page"
        const val EXTRA_START_MS = "start_ms"
        const val EXTRA_TITLES = "titles"
        const val EXTRA_USER_AGENT = "user_agent"

        /**
         * With a source page, the third failure (retryCount 3) goes to giveUpOrRefresh instead of
         * reloading.
         */
        private const val RETRIES_BEFORE_REFRESH = 2
        /**
         * The retry delay is retryCount × 2000 ms, so it reaches this cap at the 15th retry.
         */
        private const val MAX_RETRY_DELAY_MS = 30_000L
        private const val MAX_REFRESHES = 3
        private const val STALL_TIMEOUT_MS = 10_000L

        // Fel som tyder på att nätet försvunnit.
        private val NETWORK_ERRORS = setOf(
            PlaybackException.ERROR_CODE_IO_UNSPECIFIED,
            PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED,
            PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT,
        )
    }

    /**
     * Posted 60 s after STATE_READY. Any later state change removes it, so only a steady stretch
     * clears the refresh count.
     */
    private val resetRefreshes = Runnable { refreshCount = 0 }

    // Har strömmen buffrat i STALL_TIMEOUT_MS: vänta på nätet eller ladda om.
    private val stallWatchdog = Runnable {
        // The watchdog acts only if the player is still buffering when it fires.
        if (player.playbackState != Player.STATE_BUFFERING) return@Runnable
        // Clips wait for the network callback instead of spending retries.
        if (video) {
            showStatus(getString(R.string.player_waiting_net))
            return@Runnable
        }
        // For live streams, a stall counts as an attempt. Attempts 1 and 2 reload, and every
        // attempt reloads when there is no source page. Attempt 3 with a source page goes to
        // giveUpOrRefresh.
        val attempt = ++retryCount
        if (sourcePage == null || attempt <= RETRIES_BEFORE_REFRESH) {
            val text = if (dnsFailHost != null) getString(R.string.player_error_dns)
                       else "Hackar – laddar om…"
            showStatus(text)
            reload()
        } else {
            giveUpOrRefresh(getString(R.string.unplayable_never_started))
        }
    }

    /** true för klipp med känd längd, false för direktsändning. */
    @Volatile
    private var video = false

    /**
     * Load error policy for the media source factory. updateKind keeps its video flag in step.
     */
    private val patience = Preload.Patience()

    /**
     * Reports to the remote whether this is a clip or a stream, plus the chosen preload minutes.
     */
    override fun playerInfo(): JSONObject = JSONObject()
        .put("kind", if (video) "video" else "stream")
        .put("preload", Preload.minutes(this))

    private lateinit var preloadButton: Button
    /**
     * Treats the item as a clip when the timeline is non-empty, the item is neither live nor
     * dynamic, and the duration is known. Changes apply only when the kind flips. The preload
     * limit becomes minutes × 60 000 ms for clips (for example, 2 minutes gives 120 000) or
     * Preload.STREAM_MS for streams.
     */
    private fun updateKind() {
        val kind = player.currentTimeline.run {
            !isEmpty && !player.isCurrentMediaItemLive
                      && !player.isCurrentMediaItemDynamic
                      && player.duration != C.TIME_UNSET
        }
        if (kind == video) return
        video = kind
        patience.video = video
        preload.limitMs = if (kind) Preload.minutes(this) * 60_000 else Preload.STREAM_MS
        showPreload()
        RemoteHub.touch()
    }

    /** Knappen visar valt antal minuter och hur mycket som redan är buffrat. */
    private fun showPreload(controls: Boolean = playerView.isControllerFullyVisible) {
        if (!::preloadButton.isInitialized) return
        val button = preloadButton
        val minutes = Preload.minutes(this)
        // Seconds buffered ahead of the playhead, clamped at zero. For example, a buffered
        // position of 95 000 ms against a current position of 20 000 ms gives 75 s, shown as
        // "1:15".
        val buffered = ((player.bufferedPosition - player.currentPosition) / 1000)
            .coerceAtLeast(0L)
        val time = "%d:%02d".format(buffered / 60, buffered % 60)
        button.text = getString(R.string.preload_button, minutes, time)
        val show = video && controls
        // Returns early when visibility is unchanged, so the ticker is started or stopped only on
        // a change.
        if (show == (button.visibility == View.VISIBLE)) return
        button.visibility = if (show) View.VISIBLE else View.GONE
        handler.removeCallbacks(preloadTicker)
        if (show) handler.postDelayed(preloadTicker, 1000)
    }

    /** Uppdatera tiden medan knappen syns. */
    private val preloadTicker = object : Runnable {
        override fun run() {
            showPreload()
            // Re-posts itself only while the button stays visible, so hiding the button ends the
            // loop.
            if (preloadButton.visibility == View.VISIBLE)
                handler.postDelayed(this, 1000)
        }
    }

    /**
     * Preload.next advances and returns the minutes. Only clips get the new limit at once; streams
     * keep Preload.STREAM_MS.
     */
    private fun cyclePreload() {
        val minutes = Preload.next(this)
        if (video) preload.limitMs = minutes * 60_000
        showPreload()
        RemoteHub.touch()
    }

    /**
     * Load control handed to the ExoPlayer builder. updateKind and cyclePreload write its limitMs.
     */
    private val preload = Preload.Control()

    override fun canSleep(answer: (Boolean) -> Unit) {
        // Allows sleep only once the player exists and is neither playing nor set to play.
        answer(::player.isInitialized && !player.isPlaying && !player.playWhenReady)
    }

    override fun onUserInteraction() { super.onUserInteraction(); Idle.poke() }

    @OptIn(UnstableApi::class)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_player)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // Without a data URI there is nothing to play, so the activity closes.
        val uri = intent?.data ?: run { finish(); return }
        sourcePage = intent.getStringExtra("source_page")?.takeIf { it.startsWith("http") }
        refreshCount = intent.getIntExtra(EXTRA_REFRESH_COUNT, 0)

        // Guesses HLS or DASH from the URI text when no MIME type is given. The match ignores
        // case, so ".M3U8?x" counts as HLS. Other URIs are left for the factory to detect.
        var mime = intent.getStringExtra(EXTRA_MIME)
        if (mime == null) {
            if (uri.toString().contains(".m3u8", true)) mime = MimeTypes.APPLICATION_M3U8
            else if (uri.toString().contains(".mpd", true)) mime = MimeTypes.APPLICATION_MPD
        }

        val firstItem = MediaItem.Builder().setUri(uri).apply {
            if (mime != null) setMimeType(mime)
        }.build()
        mediaItem = firstItem
        // Only URLs starting with "http" are kept, and a playlist is used only for more than one
        // of them. Titles match by index, falling back to the last path segment, so a URL ending
        // in "/ep2.mp4" becomes "ep2.mp4". Otherwise the single data-URI item is played.
        val urls = intent.getStringArrayListExtra(EXTRA_PLAYLIST)
            ?.filter { it.startsWith("http") }.orEmpty()
        val titles = intent.getStringArrayListExtra(EXTRA_TITLES).orEmpty()
        items = if (urls.size > 1) urls.mapIndexed { i, url ->
            MediaItem.Builder().setUri(url)
                .setMediaMetadata(MediaMetadata.Builder()
                    .setTitle(titles.getOrNull(i)
                              ?: android.net.Uri.parse(url).lastPathSegment)
                    .build())
                .build()
        } else listOf(firstItem)

        playerView = findViewById(R.id.player_view)
        // The controller appears only on user action.
        playerView.controllerAutoShow = false
        playerView.hideController()

        status = findViewById(R.id.status)

        val reloadButton = findViewById<Button>(R.id.reload)
        reloadButton.setOnClickListener {
            showStatus("Laddar om…")
            reload()
        }

        preloadButton = findViewById(R.id.preload)
        preloadButton.setOnClickListener { cyclePreload() }

        // Knapparna följer kontrollernas synlighet.
        playerView.setControllerVisibilityListener(
            PlayerView.ControllerVisibilityListener { shown ->
                reloadButton.visibility = shown
                // The reload button copies the controller's visibility value directly.
                showPreload(shown == View.VISIBLE)
            }
        )

        // These headers go on every HTTP request the player makes for this intent.
        val headers = mutableMapOf<String, String>()
        intent.getStringExtra(EXTRA_REFERER)?.let { referer ->
            headers["Referer"] = referer
            val u = android.net.Uri.parse(referer)
            // Origin is sent only when the referer parses with both a scheme and a host. It keeps
            // a port that is not the scheme's default.
            if (u.scheme != null && u.host != null)
                // For example, scheme https on port 443 gives no port suffix, while port 8443 adds
                // ":8443".
                headers["Origin"] = "${u.scheme}://${u.host}" +
                    (if (u.port == -1 || u.port == mapOf("http" to 80, "https" to 443)[u.scheme]) "" else ":${u.port}")
        }
        intent.getStringExtra(EXTRA_COOKIE)?.let { headers["Cookie"] = it }

        // Uses the shared Net.client. The user agent falls back to "EnkelPlayer" when the extra is
        // missing.
        val httpFactory = OkHttpDataSource.Factory(Net.client)
            .setUserAgent(intent.getStringExtra(EXTRA_USER_AGENT) ?: "EnkelPlayer")
            .setDefaultRequestProperties(headers)

        // DefaultDataSource sends http(s) to the OkHttp factory and handles other URI schemes
        // itself. Patience decides how load errors are retried.
        val mediaSourceFactory = DefaultMediaSourceFactory(
            DefaultDataSource.Factory(this, httpFactory)
        ).setLoadErrorHandlingPolicy(patience)

        player = ExoPlayer.Builder(this)
            .setLoadControl(preload)
            .setMediaSourceFactory(mediaSourceFactory)
            .build()
        // Every load error, including ones retried before any player error, reaches checkDns with
        // the URI that failed.
        player.addAnalyticsListener(object : AnalyticsListener {
            override fun onLoadError(
                eventTime: AnalyticsListener.EventTime,
                loadEventInfo: LoadEventInfo,
                mediaLoadData: MediaLoadData,
                error: IOException,
                wasCanceled: Boolean,
            ) = checkDns(error, loadEventInfo.uri)
        })
        playerView.player = player
        player.addListener(listener)

        // Failures to register are swallowed, so playback starts without the network callback.
        try { getSystemService(ConnectivityManager::class.java)
                ?.registerDefaultNetworkCallback(netCallback) } catch (_: Exception) {}

        val startMs = intent.getLongExtra(EXTRA_START_MS, 0)
        // A start time of zero or less becomes TIME_UNSET, so the player picks the default
        // position, which is the live edge for live streams.
        player.setMediaItems(items, 0, if (startMs > 0) startMs else C.TIME_UNSET)
        player.prepare()
        player.playWhenReady = true
        if (refreshCount > 0) showStatus(getString(R.string.stream_refreshed))
    }

    private fun isUnknownHost(err: Throwable?): Boolean {
        // Walks the cause chain, since the UnknownHostException is usually wrapped.
        var cause: Throwable? = err
        while (cause != null) {
            if (cause is UnknownHostException) return true
            cause = cause.cause
        }
        return false
    }

    /** Kontrollerar en gång per värd om det är TV:ns DNS som inte hittar den. */
    private fun checkDns(error: Throwable, uri: Uri? = null) {
        if (!isUnknownHost(error)) return
        // Skipped once the current item has played, or when no network with internet capability is
        // active.
        if (everPlayed || !hasNetwork()) return
        val host = (uri ?: player.currentMediaItem?.localConfiguration?.uri)
            ?.host ?: return
        if (host == dnsChecked) return
        dnsChecked = host
        // Other results, or a finishing activity, are ignored. Otherwise the host is recorded and
        // the user gets a toast plus a status line.
        DnsCheck.check(host, true) { result ->
            if (result != DnsCheck.Result.TV_DNS_FAILS || isFinishing) return@check
            dnsFailHost = host
            android.widget.Toast.makeText(this,
                getString(R.string.dns_tip_message, host),
                android.widget.Toast.LENGTH_LONG).show()
            showStatus(getString(R.string.player_error_dns))
        }
    }

    private fun hasNetwork(): Boolean {
        // Assumes a network exists when ConnectivityManager is unavailable. Reports none when the
        // active network has no capabilities.
        val cm = getSystemService(ConnectivityManager::class.java) ?: return true
        val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    /**
     * Checked in order: an HTTP code wins, then DNS only after a confirmed DNS failure, then
     * connection failure or timeout, and finally the raw error code name.
     */
    private fun describe(error: PlaybackException, httpCode: Int?): String = when {
        httpCode != null -> getString(R.string.player_error_http, httpCode)
        dnsFailHost != null && isUnknownHost(error) -> getString(R.string.player_error_dns)
        error.errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED ->
            getString(R.string.player_error_network)
        error.errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT ->
            getString(R.string.player_error_network)
        else -> getString(R.string.player_error_other, error.errorCodeName)
    }

    private fun giveUpOrRefresh(reason: String) {
        // For example, refreshCount 2 still refreshes, while 3 gives up.
        if (refreshCount < MAX_REFRESHES) refreshFromSource() else unplayable(reason)
    }

    /** Sparar uppspelningssättet för sidan när strömmen väl spelar. */
    private fun rememberPlayMode() {
        val name = intent.getStringExtra(EXTRA_PLAY_MODE) ?: return
        // An unknown mode name is ignored instead of throwing.
        val mode = runCatching { PlayModes.Mode.valueOf(name) }.getOrNull() ?: return
        PlayModes.save(this, sourcePage, mode)
    }

    /** En ensam ström som aldrig spelat: kom ihåg att sidans egen spelare behövs. */
    private fun notPlayableHere(reason: String) {
        if (items.size < 2 && !everPlayed)
            PlayModes.save(this, sourcePage, PlayModes.Mode.PAGE)
        unplayable(reason)
    }

    private fun unplayable(reason: String) {
        // I en spellista hoppar vi vidare till nästa i stället.
        if (items.size > 1 && player.hasNextMediaItem()) {
            val title = player.currentMediaItem?.mediaMetadata?.title ?: ""
            android.widget.Toast.makeText(this,
                "Hoppar över $title ($reason)",
                android.widget.Toast.LENGTH_LONG).show()
            handler.removeCallbacks(retryRunnable)
            handler.removeCallbacks(resumeRunnable)
            handler.removeCallbacks(stallWatchdog)
            player.seekToNextMediaItem()
            player.prepare()
            player.play()
            return
        }
        // Otherwise all pending work is dropped and playback stops. Without a source page, the
        // reason is only shown here.
        handler.removeCallbacksAndMessages(null)
        player.stop()
        val page = sourcePage
        if (page == null) {
            showStatus(getString(R.string.unplayable_here, reason))
            return
        }
        // CLEAR_TOP with SINGLE_TOP brings back an existing BrowserActivity in the task instead of
        // stacking a new one. play_in_page carries the reason, and deadStream adds the failed URL.
        startActivity(Intent(this, BrowserActivity::class.java)
            .setData(android.net.Uri.parse(page))
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            .putExtra("play_in_page", reason)
            .also { deadStream(it) })
        finish()
    }

    /** Låter källsidan hämta en ny ström och fortsätta där vi var. */
    private fun refreshFromSource() {
        // Callers only arrive here with a source page set.
        val page = sourcePage ?: return
        handler.removeCallbacksAndMessages(null)
        showStatus(getString(R.string.stream_refreshing))
        val live = player.isCurrentMediaItemLive
        // Live streams ask for no resume position; clips resume at the current time, clamped at
        // zero.
        val resumeMs = if (live) 0L else player.currentPosition.coerceAtLeast(0)
        startActivity(Intent(this, BrowserActivity::class.java)
            .setData(android.net.Uri.parse(page))
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            .putExtra("refresh_stream", true)
            .also { deadStream(it) }
            .putExtra("resume_ms", resumeMs)
            .putExtra(EXTRA_REFRESH_COUNT, refreshCount + 1))
        finish()
    }

    private fun reload() {
        handler.removeCallbacks(retryRunnable)
        handler.removeCallbacks(resumeRunnable)
        handler.removeCallbacks(stallWatchdog)
        // Ladda om listan från samma plats; direktsändning börjar vid livekanten.
        val live = player.isCurrentMediaItemLive
        val pos = player.currentPosition
        // Stopping and setting the list again clears an error state. For the listener, this counts
        // as PLAYLIST_CHANGED, so retryCount is kept.
        val index = player.currentMediaItemIndex.coerceIn(0, items.size - 1)
        player.stop()
        player.setMediaItems(items, index,
            if (live || pos <= 0) C.TIME_UNSET else pos)
        player.prepare()
        player.play()
    }

    private fun showStatus(text: String) {
        status.text = text
        status.visibility = View.VISIBLE
    }

    private fun hideStatus() { status.visibility = View.GONE }

    override fun currentLink(): Pair<String, String?>? {
        // Prefers the player's current item and otherwise the item from the intent. Only http(s)
        // URLs are reported.
        val item = (if (::player.isInitialized) player.currentMediaItem else null)
            ?: mediaItem ?: return null
        val url = item.localConfiguration?.uri?.toString()
            ?.takeIf { it.startsWith("http") } ?: return null
        return Pair(url, item.mediaMetadata.title?.toString())
    }

    /**
     * Reports the zero-based index and the size, and only for playlists.
     */
    override fun playlistPosition(): Pair<Int, Int>? =
        if (::player.isInitialized && items.size > 1)
            player.currentMediaItemIndex to items.size else null

    override fun onRemoteCommand(action: String, cmd: JSONObject): Boolean {
        // Returns false before the player exists or for an unknown action, and true when the
        // action was handled.
        if (!::player.isInitialized) return false
        when (action) {
            "play_pause" -> if (player.isPlaying) player.pause() else player.play()
            "seek" -> {
                // Relative seek, where a missing "ms" means 0. For example, -10 000 at 4 000 ms
                // clamps to 0.
                player.seekTo((player.currentPosition + cmd.optLong("ms")).coerceAtLeast(0))
                playerView.showController()
            }
            // Tidigt i ett klipp: föregående i listan, annars till början.
            "previous" -> {
                // After 5 s into an item, or on the first item, this restarts the current item.
                if (player.currentPosition > 5_000 || !player.hasPreviousMediaItem())
                    player.seekTo(0)
                else
                    player.seekToPreviousMediaItem()
            }
            "next" -> {
                if (player.hasNextMediaItem()) player.seekToNextMediaItem()
            }
            "back" -> { finish(); return true }
            "preload" -> { cyclePreload(); return true }
            "open_player" ->
                RemoteHub.playerIntent(this, cmd)?.let {
                    startActivity(it); finish()
                }
            "reload" -> { showStatus("Laddar om…"); reload() }
            else -> return false
        }
        return true
    }

    override fun onDestroy() {
        // Pending runnables are dropped before release so none touch a released player.
        handler.removeCallbacksAndMessages(null)
        try { getSystemService(ConnectivityManager::class.java)
                ?.unregisterNetworkCallback(netCallback) } catch (_: Exception) {}
        if (::player.isInitialized) player.release()
        super.onDestroy()
    }

    private val retryRunnable = Runnable { reload() }
    private val resumeRunnable = Runnable {
        // Prepares again without seeking, so a clip in error resumes from where it stopped.
        player.prepare()
    }

    private val netCallback = object : ConnectivityManager.NetworkCallback() {
        // Runs on a system callback thread, so the work is posted to the main looper.
        override fun onAvailable(network: Network) {
            handler.post {
                // Only clips react, because live streams rely on the stall watchdog and retries.
                if (!video || isFinishing) return@post
                Log.i("Player", "Nätet tillbaka (${player.playbackState})")
                // A pending timed resume is replaced by an immediate prepare.
                if (player.playerError != null) {
                    handler.removeCallbacks(resumeRunnable)
                    player.prepare()
                } else if (player.playbackState == Player.STATE_BUFFERING) {
                    // Sök till samma plats så att laddningen startar om direkt.
                    player.seekTo(player.currentPosition)
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Idle and RemoteHub see this screen only while it is in the foreground.
        Idle.watch(this)
        RemoteHub.attach(this, "player")
    }

    override fun onPause() {
        Idle.unwatch(this)
        RemoteHub.detach(this)
        super.onPause()
    }

    override fun onStop() {
        super.onStop()
        // Playback pauses when the activity is hidden, but the player is kept until onDestroy.
        if (::player.isInitialized) player.pause()
    }

    private val listener = object : Player.Listener {
        override fun onTimelineChanged(timeline: Timeline, reason: Int) = updateKind()

        override fun onMediaItemTransition(item: MediaItem?, reason: Int) {
            updateKind()
            RemoteHub.updateLink(this@PlayerActivity)
            // In a playlist, each new item gets fresh retries and its own first-play handling. A
            // reload sets the list again (PLAYLIST_CHANGED) and keeps the item's count.
            if (items.size >= 2 && item != null) {
                if (reason != Player.MEDIA_ITEM_TRANSITION_REASON_PLAYLIST_CHANGED) {
                    retryCount = 0
                    everPlayed = false
                }
                val title = item.mediaMetadata.title ?: ""
                android.widget.Toast.makeText(this@PlayerActivity,
                    "${player.currentMediaItemIndex + 1}/${items.size} · $title",
                    android.widget.Toast.LENGTH_LONG).show()
            }
        }

        override fun onIsPlayingChanged(isPlaying: Boolean) {
            // In a playlist, everPlayed resets per item, so each item's first play saves the mode
            // again.
            if (isPlaying && !everPlayed) rememberPlayMode()
            if (isPlaying) everPlayed = true
        }

        @OptIn(UnstableApi::class)
        override fun onTracksChanged(tracks: Tracks) {
            // Inga ljud- eller videospår går att spela: DRM eller okänt format.
            val groups = tracks.groups.filter { it.type == C.TRACK_TYPE_VIDEO ||
                                                it.type == C.TRACK_TYPE_AUDIO }
            // Playback continues if any audio or video group is supported. For example, an
            // unsupported video group beside a supported audio group plays audio only.
            if (groups.isEmpty() || groups.any { it.isSupported }) return
            val drm = groups.any { g ->
                (0 until g.length).any { i -> g.getTrackFormat(i).drmInitData != null }
            }
            notPlayableHere(getString(
                if (drm) R.string.unplayable_drm else R.string.unplayable_format))
        }

        override fun onPlaybackStateChanged(playbackState: Int) {
            // Every state change cancels both runnables, so the watchdog fires only after 10 s of
            // continuous buffering.
            handler.removeCallbacks(stallWatchdog)
            handler.removeCallbacks(resetRefreshes)
            when (playbackState) {
                Player.STATE_BUFFERING -> handler.postDelayed(stallWatchdog, STALL_TIMEOUT_MS)
                Player.STATE_READY -> {
                    if (status.visibility == View.VISIBLE) Log.i("Player", "Spelar igen")
                    retryCount = 0
                    hideStatus()
                    // Lyckas det en stund räknas det inte mot nästa avbrott.
                    handler.postDelayed(resetRefreshes, 60_000)
                }
            }
        }

        override fun onPlayerError(error: PlaybackException) {
            // Hamnat efter livefönstret: hoppa till livekanten.
            if (error.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW) {
                // Falling behind the live window is handled by jumping to the default position,
                // and it does not count as a retry.
                player.seekToDefaultPosition()
                player.prepare()
                return
            }

            checkDns(error)

            // Only the error's direct cause is checked for an HTTP response code.
            val httpCode = (error.cause
                as? androidx.media3.datasource.HttpDataSource.InvalidResponseCodeException)
                ?.responseCode
            lastHttpCode = httpCode

            // Media3 numbers its DRM error codes in the 6000 range.
            if (error.errorCode in 6000..6999) {
                notPlayableHere(getString(R.string.unplayable_drm))
                return
            }

            // Tolknings- och avkodningsfel blir inte bättre av att försöka igen.
            if (error.errorCode in 4000..4999 || error.errorCode in 3000..3999) {
                notPlayableHere(getString(R.string.unplayable_format))
                return
            }

            // Nätet borta under ett klipp: vänta och försök igen.
            if (video && httpCode == null && error.errorCode in NETWORK_ERRORS) {
                showStatus(getString(R.string.player_waiting_net))
                handler.removeCallbacks(resumeRunnable)
                handler.postDelayed(resumeRunnable, 3_000)
                return
            }

            retryCount++
            val auth = httpCode in setOf(401, 403, 404, 410)
            // With a source page, codes 401, 403, 404 and 410 refresh at once. Without one,
            // retries never stop.
            if (sourcePage != null && (auth || retryCount > RETRIES_BEFORE_REFRESH)) {
                giveUpOrRefresh(describe(error, httpCode))
                return
            }
            // Väntetiden växer med antalet försök, upp till MAX_RETRY_DELAY_MS.
            val delay = minOf(MAX_RETRY_DELAY_MS, retryCount * 2_000L)
            showStatus(getString(R.string.player_retry, describe(error, httpCode),
                                 delay / 1000))
            handler.removeCallbacks(retryRunnable)
            handler.postDelayed(retryRunnable, delay)
        }
    }
}
