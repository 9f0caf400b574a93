/*
 * Home screen of a TV player app. It has a URL field with Play, Browse and Save actions, a pairing
 * card with a QR code and PIN, and lists of favorites, watches and archives that are rebuilt from
 * their stores whenever those stores report a change. Remote commands come in through
 * onRemoteCommand and become focus steps and clicks inside whichever window currently holds focus,
 * either the activity or the dialog last stored in `dialog`. Store listeners, the remote hub and
 * the minute tick are attached in onResume and removed in onPause. Every dialog opened here is
 * assigned to `dialog` so that back and focus routing can reach it.
 */
package se.velvalio.player

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.net.toUri
import androidx.core.view.isVisible
import androidx.core.view.updateLayoutParams
import java.text.SimpleDateFormat
import java.util.Date
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import java.util.Locale
import kotlin.math.abs
import kotlin.math.sign
import org.json.JSONObject

class MainActivity : Activity(), RemoteTarget {

    /**
     * Time of the last cursor or scroll command in milliseconds. A gap longer than 400 ms starts a
     * new gesture.
     */
    private var lastSwipe = 0L
    /**
     * Remote movement not yet turned into focus steps. The sign gives the direction, and the
     * leftover below 48 carries over to the next command of the same gesture.
     */
    private var swipeX = 0f
    private var swipeY = 0f

    /**
     * Returns true when the action was handled. Unknown actions return false, and so does "back"
     * when no dialog is showing.
     */
    override fun onRemoteCommand(action: String, cmd: JSONObject): Boolean = when (action) {
        "cursor_move", "scroll" -> {
            val now = System.currentTimeMillis()
            // A pause longer than 400 ms throws away the partial movement of the previous gesture,
            // so each new swipe starts from zero.
            if (now - lastSwipe > 400L) { swipeX = 0f; swipeY = 0f }
            lastSwipe = now
            // Remote deltas add up; every 48 px becomes one focus step.
            // Scroll only moves vertically and counts three times as much
            if (action == "scroll") {
                swipeY += cmd.optDouble("dy").toFloat() * 3f
            } else {
                swipeX += cmd.optDouble("dx").toFloat()
                swipeY += cmd.optDouble("dy").toFloat()
            }
            // Worked example: a cursor_move with dx=110 and dy=20 takes two steps right, because
            // |110|≥|20| twice, leaving swipeX=14 and swipeY=20 for the next command. A scroll
            // with dy=-20 adds -60, takes one step up and keeps -12.
            while (abs(swipeX) >= 48f || abs(swipeY) >= 48f) {
                // When the two amounts are equal, the horizontal direction wins.
                if (abs(swipeX) >= abs(swipeY)) {
                    move(if (swipeX > 0f) View.FOCUS_RIGHT else View.FOCUS_LEFT)
                    swipeX -= 48f * sign(swipeX)
                } else {
                    move(if (swipeY > 0f) View.FOCUS_DOWN else View.FOCUS_UP)
                    swipeY -= 48f * sign(swipeY)
                }
            }
            true
        }
        "click" -> {
            // Click whatever has focus; with nothing focused, step focus down instead
            val focused = focusRoot().findFocus()
            // performClick runs the focused view's click listener, so a remote click behaves like
            // pressing OK on that view.
            if (focused != null) { focused.performClick(); true } else { move(View.FOCUS_DOWN); true }
        }
        "back" -> {
            // Close an open dialog
            val open = dialog
            // With no dialog showing, the command is reported as unhandled.
            if (open != null && open.isShowing) { open.dismiss(); true } else false
        }
        else -> false
    }

    // Focus lives in the showing dialog if there is one, otherwise in the activity
    private fun focusRoot(): View {
        val open = dialog
        // A dialog that is stored but no longer showing is ignored, so focus falls back to the
        // activity window.
        val dialogRoot = if (open != null && open.isShowing) open.window?.decorView else null
        return dialogRoot ?: window.decorView
    }

    /**
     * Steps focus in a direction. If nothing usable has focus, it picks a starting view instead:
     * the dialog's visible positive button, or else its negative button, unless focus is already
     * on a button; then the currently focused view unless it is an EditText; then the Browse
     * button. requestFocusFromTouch lets that view take focus even in touch mode.
     */
    private fun move(direction: Int) {
        val root = focusRoot()
        val current = root.findFocus()
        val open = dialog?.takeIf { it.isShowing }
        // Only a showing AlertDialog supplies a default button. The positive button is used when
        // visible, otherwise the negative one, which may be null.
        val defaultButton = (open as? AlertDialog)?.let {
            it.getButton(AlertDialog.BUTTON_POSITIVE)?.takeIf { button -> button.isVisible }
                ?: it.getButton(AlertDialog.BUTTON_NEGATIVE)
        }
        // An ordinary step happens only outside touch mode, and inside an AlertDialog only while a
        // button already has focus. If focusSearch finds nothing in that direction, focus stays
        // where it is.
        if (current != null && !root.isInTouchMode && (defaultButton == null || current is Button)) {
            current.focusSearch(direction)?.requestFocus(direction)
        } else {
            (defaultButton?.takeUnless { current is Button }
                ?: current?.takeUnless { it is EditText }
                ?: findViewById<View>(R.id.browse))?.requestFocusFromTouch()
        }
    }

    /**
     * Every key or touch the activity receives resets the idle timer.
     */
    override fun onUserInteraction() {
        super.onUserInteraction()
        Idle.poke()
    }

    /**
     * The most recent dialog opened from this screen. Opening a new one replaces the reference, so
     * back and move() only act on the newest dialog.
     */
    var dialog: Dialog? = null

    /**
     * The listeners are kept as fields so that exactly the same lambda instance is passed to
     * addListener and removeListener. A freshly written lambda would be a different object and
     * would not match on removal.
     */
    private val favoritesChanged: () -> Unit = { renderFavorites() }
    private val watchesChanged: () -> Unit = { renderWatches() }
    private val archivesChanged: () -> Unit = { renderArchives() }
    /**
     * False shows the web-remote QR, true shows the app-download QR. applyPairSize forces it back
     * to false once paired.
     */
    private var showAppQr = false
    /**
     * The URL currently encoded in the QR image. The bitmap is regenerated only when this changes.
     * Null means no web QR is shown, so the next web view rebuilds it.
     */
    private var webRemoteUrl: String? = null
    private lateinit var updateBanner: View
    private lateinit var updateText: TextView
    private lateinit var pairQr: ImageView
    private lateinit var pairQrText: TextView
    private lateinit var pairCode: TextView
    private lateinit var pairAddress: TextView
    private lateinit var pairToggle: Button
    private lateinit var pairSize: Button
    private lateinit var favoritesList: LinearLayout
    private lateinit var watchesTitle: TextView
    private lateinit var watchesList: LinearLayout
    private lateinit var archivesTitle: TextView
    private lateinit var archivesList: LinearLayout
    // Archives the user expanded; kept only for this activity's lifetime
    private val openArchives = LinkedHashSet<String>()

    /**
     * Also called from onResume, so a change to Germany.on made on another screen shows up here on
     * return. The " · DE" suffix appears only while it is on.
     */
    private fun showVersion() {
        findViewById<TextView>(R.id.version).text =
            getString(R.string.version_label, AppUpdater.installedVersionName(this)) +
                (if (Germany.on) " · DE" else "")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // An intent with data goes straight to the player
        intent?.data?.let { return startPlayer(it).also { finish() } }
        setContentView(R.layout.activity_main)
        // Let focused views draw outside their parents' bounds
        unclipForFocus(window.decorView)
        // All views must be bound before applyPairSize and updatePairing run, because both read
        // these fields.
        pairQr = findViewById(R.id.pair_qr)
        pairQrText = findViewById(R.id.pair_qr_text)
        pairCode = findViewById(R.id.pair_code)
        pairAddress = findViewById(R.id.pair_address)
        pairToggle = findViewById(R.id.pair_toggle)
        updateBanner = findViewById(R.id.update_banner)
        updateText = findViewById(R.id.update_text)
        favoritesList = findViewById(R.id.favorites_list)
        watchesTitle = findViewById(R.id.watches_title)
        watchesList = findViewById(R.id.watches_list)
        archivesTitle = findViewById(R.id.archives_title)
        archivesList = findViewById(R.id.archives_list)
        showVersion()
        findViewById<Button>(R.id.update_button).setOnClickListener {
            // Downloads and installs the package from the update server through AppUpdater.
            AppUpdater.downloadAndInstall(this, AppUpdater.APK_URL)
        }
        // Toggle between the web-remote QR and the app-download QR
        pairToggle.setOnClickListener {
            showAppQr = !showAppQr
            updatePairing()
        }
        // Shown once paired; opens the pairing dialog
        pairSize = findViewById(R.id.pair_size)
        pairSize.setOnClickListener { dialog = Pairing.showDialog(this) }
        applyPairSize()

        // "last_url" in the "prefs" file holds the raw text last played or browsed. The field is
        // refilled from it, and it is empty on first start.
        val prefs = getSharedPreferences("prefs", MODE_PRIVATE)
        val input = findViewById<EditText>(R.id.url)
        input.setText(prefs.getString("last_url", ""))
        // Let the remote edit the URL field
        RemoteHub.watchField(this, input)
        // Initial remote focus goes to Browse, which is also move()'s last fallback target.
        findViewById<Button>(R.id.browse).requestFocus()

        // Empty input does nothing. Input that Germany.isCode accepts clears the field and opens
        // Germany's dialog instead of playing. Otherwise the raw text is saved and the normalized
        // form is played.
        findViewById<Button>(R.id.play).setOnClickListener {
            val url = input.text.toString().trim()
            if (url.isEmpty()) return@setOnClickListener
            if (Germany.isCode(url)) {
                input.setText("")
                Germany.showDialog(this)
                return@setOnClickListener
            }
            prefs.edit().putString("last_url", url).apply()
            startPlayer(UrlInput.normalize(url).toUri())
        }
        findViewById<Button>(R.id.browse).setOnClickListener {
            openBrowser(input.text.toString().trim())
        }
        // Enter goes where the typed thing belongs: a video URL to the player,
        // anything else to the page Browse would open
        input.setOnEditorActionListener { _, action, _ ->
            if (action != EditorInfo.IME_ACTION_GO) return@setOnEditorActionListener false
            val url = input.text.toString().trim()
            // Returning true for empty input consumes the Go action, so nothing else reacts to it.
            if (url.isEmpty()) return@setOnEditorActionListener true
            if (Germany.isCode(url)) {
                input.setText("")
                Germany.showDialog(this)
                return@setOnEditorActionListener true
            }
            val normalized = UrlInput.normalize(url)
            // A throwaway Favorite with an empty name is built only to reuse its isMedia test on
            // the normalized URL. The browser path receives the raw text, and openBrowser decides
            // for itself whether to save it.
            if (Favorites.Favorite("", normalized).isMedia) {
                prefs.edit().putString("last_url", url).apply()
                startPlayer(normalized.toUri())
            } else openBrowser(url)
            // Returning true marks the Go action as handled. Other IME actions return false and
            // keep their default handling.
            true
        }
        findViewById<Button>(R.id.save_favorite).setOnClickListener {
            val url = input.text.toString().trim()
            if (url.isEmpty()) return@setOnClickListener
            // The favorites list is not redrawn here. It follows through favoritesChanged while
            // the activity is resumed.
            Favorites.add(url)
            Toast.makeText(this, R.string.favorite_saved, Toast.LENGTH_SHORT).show()
        }
    }

    override fun onResume() {
        super.onResume()
        showVersion()
        // Registers this screen with the remote hub under "main", so onRemoteCommand receives
        // commands until onPause detaches it.
        RemoteHub.attach(this, "main")
        Favorites.addListener(favoritesChanged)
        // Each listener is registered before its first render. A change announced between the two
        // is therefore not lost while this screen is showing.
        renderFavorites()
        Watches.addListener(watchesChanged)
        Pairing.addScanListener(onScanned)
        applyPairSize()
        renderWatches()
        Archives.addListener(archivesChanged)
        renderArchives()
        Archives.checkIfStale()
        // Tick the clock labels even when nothing refreshes
        watchesList.postDelayed(minuteTick, 60_000)
        Watches.checkIfStale()
        Idle.watch(this)
        updatePairing()
        // Refresh once more shortly after; the PIN and address may not be ready yet
        pairCode.postDelayed({ updatePairing() }, 1500)
        // The callback receives the available version.
        AppUpdater.checkForUpdate(this) { version ->
            if (!isFinishing && !isDestroyed) { // Async check can outlive Activity
                // Focus jumps to the Update button only the first time the banner appears. Later
                // checks update the text without pulling focus away from the user.
                val firstShow = updateBanner.visibility != View.VISIBLE
                updateText.text = getString(R.string.update_available, version)
                updateBanner.visibility = View.VISIBLE
                if (firstShow) findViewById<Button>(R.id.update_button).requestFocus()
            }
        }
    }

    /**
     * Removes the same listener instances and callbacks that onResume added, so a paused screen
     * stops rebuilding its views.
     */
    override fun onPause() {
        Favorites.removeListener(favoritesChanged)
        Watches.removeListener(watchesChanged)
        Archives.removeListener(archivesChanged)
        Pairing.removeScanListener(onScanned)
        watchesList.removeCallbacks(minuteTick)
        Idle.unwatch(this)
        RemoteHub.detach(this)
        super.onPause()
    }

    /**
     * The PIN and address text are refreshed on every call. The QR bitmap is rebuilt only when the
     * web URL differs from webRemoteUrl. With no address, the no-network text shows and the QR
     * image is cleared.
     */
    private fun updatePairing() {
        val address = Pairing.address(this)
        pairCode.text = RemoteServer.pin
        pairAddress.text = address?.let { getString(R.string.pair_address, it) }
            ?: getString(R.string.pair_no_network)
        if (showAppQr) {
            pairQr.setImageResource(R.drawable.qr_fjarr)
            pairQrText.setText(R.string.pair_qr_app)
            pairToggle.setText(R.string.pair_show_web)
            pairToggle.icon(R.drawable.ic_back)
            // Cleared so that switching back to the web QR always regenerates the bitmap, since
            // the image view now holds the app QR.
            webRemoteUrl = null
        } else {
            pairQrText.setText(R.string.pair_qr_web)
            pairToggle.setText(R.string.pair_show_app)
            pairToggle.icon(R.drawable.ic_download)
            if (address == null) {
                pairQr.setImageDrawable(null)
                webRemoteUrl = null
            } else {
                val url = Pairing.webRemoteUrl(address)
                if (url != webRemoteUrl) {
                    webRemoteUrl = url
                    // Filtering is turned off so that scaling keeps the QR modules' edges hard
                    // instead of blurring them.
                    pairQr.setImageDrawable(BitmapDrawable(resources, Pairing.qrBitmap(url)).apply { isFilterBitmap = false })
                }
            }
        }
    }

    // Paired boxes get a smaller QR and a narrower pairing card
    private fun applyPairSize() {
        // Paired and unpaired layouts: QR 84 or 164 dp, card 210 or 340 dp wide, start margin 28
        // or 48 dp. The caption and toggle show only before pairing, and pairSize only after.
        val paired = Pairing.isPaired(this)
        val size = dp(if (paired) 84 else 164)
        pairQr.updateLayoutParams { width = size; height = size }
        pairQrText.isVisible = !paired
        pairToggle.isVisible = !paired
        pairSize.isVisible = paired
        findViewById<View>(R.id.pair_card)?.apply {
            updateLayoutParams { width = dp(if (paired) 210 else 340) }
            (layoutParams as? ViewGroup.MarginLayoutParams)?.marginStart = dp(if (paired) 28 else 48)
        }
        // The app-download QR is not offered once paired, so the card returns to the web QR and
        // redraws it.
        if (paired && showAppQr) { showAppQr = false; updatePairing() }
    }

    // Called when a remote has scanned the pairing QR
    private val onScanned: () -> Unit = {
        applyPairSize()
        Toast.makeText(this, R.string.pair_connected, Toast.LENGTH_SHORT).show()
    }

    /**
     * Rebuilds the whole list on each call. An empty store shows a grey placeholder line instead
     * of buttons.
     */
    private fun renderFavorites() {
        favoritesList.removeAllViews()
        val favorites = Favorites.all()
        if (favorites.isEmpty()) {
            favoritesList.addView(TextView(this).apply {
                setText(R.string.favorites_empty)
                setTextColor(Color.parseColor("#888888"))
                textSize = 15f
            })
            return
        }
        for (fav in favorites) {
            favoritesList.addView(Button(this).apply {
                // Removes the button's default press animation.
                stateListAnimator = null
                icon(if (fav.isMedia) R.drawable.ic_play else R.drawable.ic_web)
                text = fav.name
                isAllCaps = false
                isSingleLine = true
                ellipsize = TextUtils.TruncateAt.END
                textAlignment = View.TEXT_ALIGNMENT_VIEW_START
                setOnClickListener { openFavorite(fav) }
                // Click opens the favorite in the player or browser by its type. Long press asks
                // before removing it.
                setOnLongClickListener { confirmRemove(fav); true }
            }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                bottomMargin = dp(6)
            })
        }
    }

    // Refreshes the watch list once a minute
    private val minuteTick = object : Runnable {
        override fun run() {
            renderWatches()
            // The runnable reposts itself, so the clock labels refresh every 60 s until onPause
            // removes it.
            watchesList.postDelayed(this, 60_000)
        }
    }

    /**
     * Clears and rebuilds the list in this order: a check-all button, then per site a header, and
     * per watch a status row, an optional nothing-found note, up to five hits with one row per
     * URL, and a count of hits without video.
     */
    private fun renderWatches() {
        // Remember which row had focus so the rebuild can put it back
        val focused = (0 until watchesList.childCount).firstOrNull { watchesList.getChildAt(it).hasFocus() }
        watchesList.removeAllViews()
        val watches = Watches.all()
        watchesTitle.visibility = if (watches.isEmpty()) View.GONE else View.VISIBLE
        val now = System.currentTimeMillis()
        // 24-hour times with the Swedish locale, used for the last-checked label.
        val clock = SimpleDateFormat("HH:mm", Locale("sv", "SE"))
        if (watches.isNotEmpty()) {
            // Check everything now: one button covering all watches
            watchesList.addView(rowButton(getString(R.string.watch_check_now), 14f).apply {
                icon(R.drawable.ic_refresh)
                setOnClickListener {
                    Watches.checkAll()
                    Toast.makeText(this@MainActivity, R.string.watch_checking_all, Toast.LENGTH_SHORT).show()
                }
            }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                bottomMargin = dp(8)
            })
        }
        // Group watches by site, each group under one header
        val perSite = LinkedHashMap<String, MutableList<Watches.Watch>>()
        // LinkedHashMap keeps sites in their order of first appearance. Watches A(site x), B(y),
        // C(x) give x: [A, C] then y: [B].
        for (w in watches) perSite.getOrPut(w.site) { mutableListOf() }.add(w)
        for ((site, grouped) in perSite) {
            watchesList.addView(TextView(this).apply {
                // The plural form is picked by the group size, and the site and count fill the
                // format arguments.
                text = resources.getQuantityString(R.plurals.watch_site_header, grouped.size, site, grouped.size)
                setTextColor(Color.parseColor("#9A9A9A"))
                textSize = 13f
                typeface = Typeface.DEFAULT_BOLD
                letterSpacing = 0.06f
                isAllCaps = true
                setPadding(dp(4), dp(10), 0, dp(6))
            })
            for (w in grouped) {
                // An error outranks the last-check time. A checked value of 0 means no check has
                // finished yet.
                val status = when {
                    w.error != null -> getString(R.string.watch_error, w.error)
                    w.checked > 0 -> getString(R.string.watch_checked, clock.format(Date(w.checked)))
                    else -> getString(R.string.watch_checking)
                }
                watchesList.addView(rowButton(getString(R.string.watch_header, w.tag, status), 14f).apply {
                    icon(R.drawable.ic_watch)
                    // Click opens the watched page; long press asks to remove the watch
                    setOnClickListener { openBrowser(w.page) }
                    setOnLongClickListener { confirmRemoveWatch(w); true }
                }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                    bottomMargin = dp(6)
                })
                // At most five hits per watch; hits without video are only counted
                val (shown, videoless) = Watches.visibleHits(w, now)
                // The nothing-found note appears only after a completed check with no shown and no
                // videoless hits. When there are videoless hits, their count line takes its place.
                if (shown.isEmpty() && w.checked > 0 && videoless == 0) {
                    watchesList.addView(TextView(this).apply {
                        text = getString(R.string.watch_nothing, w.tag)
                        setTextColor(Color.parseColor("#777777"))
                        textSize = 14f
                        setPadding(dp(28), dp(2), 0, dp(8))
                    })
                }
                for (hit in shown.take(5)) {
                    val isNew = hit.isNew(now)
                    val newTag = if (isNew) getString(R.string.watch_new) else ""
                    // Each URL of a hit gets its own row, and the camera suffix is numbered from 1
                    // only when there are several. Three URLs give rows for cameras 1, 2 and 3,
                    // with the info button only on the first.
                    for ((n, url) in hit.urls.withIndex()) {
                        val camera = if (hit.urls.size > 1) getString(R.string.watch_camera, n + 1) else ""
                        // The weighted slot takes all remaining width, and the info button or
                        // spacer sits at the end.
                        val item = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
                        // Button with the status lamp laid over its end
                        val slot = FrameLayout(this).apply {
                            // With clipping off, the lamp overlay and the focus highlight may draw
                            // past the slot's edges.
                            clipChildren = false
                            clipToPadding = false
                        }
                        val lamp = statusLamp(hit)
                        item.addView(slot, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                        slot.addView(rowButton(newTag + hit.title + camera, 16f).apply {
                            // The first camera row shows the hit's info as a dimmer second line
                            if (n == 0 && hit.info.isNotEmpty()) {
                                isSingleLine = false
                                maxLines = 2
                                text = SpannableStringBuilder("$newTag${hit.title}$camera").apply {
                                    append("\n")
                                    val infoStart = length
                                    append(hit.info)
                                    setSpan(RelativeSizeSpan(0.8f), infoStart, length, 0)
                                    setSpan(ForegroundColorSpan(Color.parseColor("#8C8C8C")), infoStart, length, 0)
                                }
                            }
                            // Extra end padding of 64 dp keeps the title from running under the
                            // lamp drawn over the button's end.
                            if (lamp != null) setPaddingRelative(paddingStart, paddingTop, paddingEnd + dp(64), paddingBottom)
                            if (isNew) icon(R.drawable.ic_dot, false) else icon(R.drawable.ic_play)
                            // The hit's thumbnail replaces the row icon once loaded
                            if (hit.img.isNotEmpty()) Thumbs.load(hit.img, w.page) { bitmap -> thumbIcon(this, bitmap) }
                            // Each row opens its own URL, not the hit's first one.
                            setOnClickListener { RemoteHub.openWatchHit(this@MainActivity, url) }
                            setOnLongClickListener { confirmRemoveWatch(w); true }
                        }, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
                        if (lamp != null) slot.addView(lamp, FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                            Gravity.END or Gravity.TOP
                        ).apply { topMargin = dp(6); marginEnd = dp(8) })
                        // Info button on the first camera row only; later rows get a spacer
                        item.addView(if (n == 0) ImageButton(this, null, 0, R.style.EnkelIconButton).apply {
                            setImageResource(R.drawable.ic_info)
                            contentDescription = getString(R.string.watch_info)
                            setOnClickListener { showHitInfo(w, hit, now) }
                            setOnLongClickListener { confirmRemoveWatch(w); true }
                        } else View(this), LinearLayout.LayoutParams(if (n == 0) dp(52) else dp(60), if (n == 0) dp(52) else 1).apply {
                            if (n == 0) { marginStart = dp(8); gravity = Gravity.CENTER_VERTICAL }
                        })
                        watchesList.addView(item, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                            // Hit rows are indented 20 dp under their watch row.
                            marginStart = dp(20); bottomMargin = dp(6)
                        })
                    }
                }
                if (videoless > 0) {
                    watchesList.addView(TextView(this).apply {
                        text = resources.getQuantityString(R.plurals.watch_no_video, videoless, videoless)
                        setTextColor(Color.parseColor("#777777"))
                        textSize = 13f
                        setPadding(dp(28), 0, 0, dp(8))
                    })
                }
            }
        }
        // The focus captured before the rebuild is restored here, clamped to the last child.
        // Nothing is requested when the list is empty.
        focused?.let { watchesList.getChildAt(it.coerceAtMost(watchesList.childCount - 1))?.requestFocus() }
    }

    /**
     * Uses the same focus-keeping rebuild as renderWatches. Each archive is a header row, followed
     * by its items when expanded.
     */
    private fun renderArchives() {
        val focused = (0 until archivesList.childCount).firstOrNull { archivesList.getChildAt(it).hasFocus() }
        archivesList.removeAllViews()
        val archives = Archives.all()
        archivesTitle.visibility = if (archives.isEmpty()) View.GONE else View.VISIBLE
        val now = System.currentTimeMillis()
        for (archive in archives) {
            // A single archive is always expanded; otherwise only those the user opened
            val open = archives.size == 1 || archive.id in openArchives
            // A checked value of 0 means the archive is still being read. An error is shown only
            // when no items exist. Otherwise the item count is shown, even if the last read
            // failed.
            val status = when {
                archive.checked == 0L -> getString(R.string.archive_reading)
                archive.error != null && archive.items.isEmpty() -> getString(R.string.watch_error, archive.error)
                else -> resources.getQuantityString(
                    R.plurals.archive_count, archive.items.size, archive.items.size
                )
            }
            archivesList.addView(rowButton(getString(R.string.archive_header, archive.title, status), 14f).apply {
                icon(R.drawable.ic_archive)
                // The expand arrow appears only with two or more archives, because a single
                // archive is always open and cannot collapse.
                if (archives.size > 1) text = (if (open) "▾ " else "▸ ") + text
                // Click expands or collapses the archive; long press opens its menu
                setOnClickListener {
                    if (archives.size == 1) return@setOnClickListener
                    // remove returns false when the id was absent, so one call toggles it: closed
                    // becomes open and open becomes closed. The redraw then shows the new state.
                    if (!openArchives.remove(archive.id)) openArchives.add(archive.id)
                    renderArchives()
                }
                setOnLongClickListener { archiveMenu(archive); true }
            }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                bottomMargin = dp(6)
            })
            // A collapsed archive shows only its header.
            if (!open) continue
            for (item in archive.items) {
                val isNew = item.isNew(now)
                archivesList.addView(rowButton(
                    (if (isNew) getString(R.string.watch_new) else "") + item.title, 16f).apply {
                    // Same two-line layout as watch hits: title first, then the info at 80 % size
                    // in grey.
                    if (item.info.isNotEmpty()) {
                        isSingleLine = false
                        maxLines = 2
                        text = SpannableStringBuilder("${if (isNew) getString(R.string.watch_new) else ""}${item.title}").apply {
                            append("\n")
                            val infoStart = length
                            append(item.info)
                            setSpan(RelativeSizeSpan(0.8f), infoStart, length, 0)
                            setSpan(ForegroundColorSpan(Color.parseColor("#8C8C8C")), infoStart, length, 0)
                        }
                    }
                    if (isNew) icon(R.drawable.ic_dot, false) else icon(R.drawable.ic_play)
                    if (item.img.isNotEmpty()) Thumbs.load(item.img, archive.page) { bitmap -> thumbIcon(this, bitmap) }
                    setOnClickListener { RemoteHub.openWatchHit(this@MainActivity, item.url) }
                    setOnLongClickListener { archiveMenu(archive); true }
                }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                    marginStart = dp(20); bottomMargin = dp(6)
                })
            }
        }
        focused?.let { archivesList.getChildAt(it.coerceAtMost(archivesList.childCount - 1))?.requestFocus() }
    }

    /**
     * The menu offers opening the page or removing the archive. Remove opens a second dialog,
     * which replaces `dialog`, so back and remote focus work on the confirmation rather than the
     * closed menu.
     */
    private fun archiveMenu(a: Archives.Archive) {
        val menu = AlertDialog.Builder(this)
            .setTitle(a.title)
            .setMessage(a.page)
            .setPositiveButton(R.string.archive_open_page) { _, _ -> openBrowser(a.page) }
            .setNeutralButton(R.string.archive_remove) { _, _ ->
                val confirm = AlertDialog.Builder(this)
                    .setTitle(R.string.archive_remove_title)
                    .setMessage(a.title)
                    .setPositiveButton(R.string.archive_remove) { _, _ -> Archives.remove(a.id) }
                    .setNegativeButton(R.string.cancel, null)
                    .show()
                dialog = confirm
                // Cancel gets focus so that an immediate OK press does not remove the archive.
                confirm.getButton(AlertDialog.BUTTON_NEGATIVE)?.requestFocus()
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
        dialog = menu
        // Opening the page is the focused default.
        menu.getButton(AlertDialog.BUTTON_POSITIVE)?.requestFocus()
    }

    /**
     * Returns null when the hit has neither live nor upcoming status, and the caller then adds no
     * lamp or padding. Live shows a red pill with the live label. Upcoming shows a grey pill with
     * the start text.
     */
    private fun statusLamp(hit: Watches.Hit): TextView? {
        val status = hit.status()
        if (status == WatchLogic.Status.NONE) return null
        val live = status == WatchLogic.Status.LIVE
        return TextView(this).apply {
            text = if (live) getString(R.string.watch_live) else hit.startText
            textSize = 11f
            letterSpacing = 0.08f
            typeface = Typeface.DEFAULT_BOLD
            setTextColor(Color.parseColor(if (live) "#FFFFFF" else "#BBBBBB"))
            setPadding(dp(7), dp(2), dp(7), dp(2))
            background = GradientDrawable().apply {
                cornerRadius = dp(10).toFloat()
                setColor(Color.parseColor(if (live) "#E0102A" else "#3A3A3A"))
            }
            // Display only; never takes focus or clicks
            isFocusable = false
            isClickable = false
            // Drawn above the button it sits on
            elevation = dp(8).toFloat()
            // Screen readers hear the start time for both states, even though the live pill shows
            // only the label.
            contentDescription = if (live) getString(R.string.watch_live_desc, hit.startText)
            else getString(R.string.watch_upcoming_desc, hit.startText)
        }
    }

    // Row-height thumbnail, shown as the row's leading icon. The aspect follows the
    // image (capped) so a wide image is not squashed into a square.
    private fun thumbIcon(button: Button, bitmap: Bitmap) {
        // Height is 28 dp, and width follows the aspect, clamped to between half and twice the
        // height. At density 2, h=56: a 1280×720 image gives 99, while 3000×500 gives 336, clamped
        // to 112.
        val h = dp(28)
        val w = (h.toFloat() * bitmap.width / bitmap.height).toInt().coerceIn(h / 2, h * 2)
        button.setCompoundDrawablesRelative(BitmapDrawable(resources, bitmap).apply { setBounds(0, 0, w, h) }, null, null, null)
        // Clearing the tint list lets the bitmap show its own colours instead of a tint.
        button.compoundDrawableTintList = null
    }

    /**
     * Builds an info dialog with a thumbnail, the hit's info or a placeholder, a start line for
     * live or upcoming hits, and a meta line with tag, site, first-seen time and camera count.
     * Open plays the first URL.
     */
    private fun showHitInfo(w: Watches.Watch, hit: Watches.Hit, now: Long) {
        val clock = SimpleDateFormat("HH:mm", Locale("sv", "SE"))
        val pad = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(24), dp(16), dp(24), dp(4))
            // Thumbnail, shown once it has loaded
            if (hit.img.isNotEmpty()) {
                val image = ImageView(this@MainActivity).apply {
                    adjustViewBounds = true
                    scaleType = ImageView.ScaleType.FIT_START
                    maxHeight = dp(140)
                    // The image stays GONE until the bitmap arrives, so a thumbnail that never
                    // loads leaves no empty gap.
                    visibility = View.GONE
                }
                addView(image, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                    bottomMargin = dp(14)
                })
                Thumbs.load(hit.img, w.page) { bitmap ->
                    image.setImageBitmap(bitmap)
                    image.visibility = View.VISIBLE
                }
            }
            addView(TextView(this@MainActivity).apply {
                // Placeholder when the hit has no info
                text = hit.info.ifEmpty { getString(R.string.watch_info_none) }
                textSize = 17f
                setTextColor(Color.parseColor(if (hit.info.isEmpty()) "#888888" else "#eeeeee"))
            })
            // A firstSeen of 0 shows the existing-hit text instead of a time.
            val seenAt = if (hit.firstSeen == 0L) getString(R.string.watch_info_existing)
            else getString(R.string.watch_info_seen, clock.format(Date(hit.firstSeen)))
            // The camera count is appended only when the hit has more than one URL.
            val cameras = if (hit.urls.size > 1) " · ${getString(R.string.watch_info_cameras, hit.urls.size)}" else ""
            // Upcoming and live hits get a start line, live in red
            val start = when (hit.status()) {
                WatchLogic.Status.LIVE -> getString(R.string.watch_info_start_live, hit.startText)
                WatchLogic.Status.UPCOMING -> getString(R.string.watch_info_start, hit.startText)
                else -> null
            }
            start?.let {
                addView(TextView(this@MainActivity).apply {
                    text = it
                    textSize = 15f
                    typeface = Typeface.DEFAULT_BOLD
                    setTextColor(Color.parseColor(if (hit.status() == WatchLogic.Status.LIVE) "#FF4D5E" else "#BBBBBB"))
                    setPadding(0, dp(10), 0, 0)
                })
            }
            addView(TextView(this@MainActivity).apply {
                text = getString(R.string.watch_info_meta, w.tag, w.site, seenAt) + cameras
                textSize = 14f
                setTextColor(Color.parseColor("#999999"))
                setPadding(0, dp(12), 0, 0)
            })
        }
        val info = AlertDialog.Builder(this)
            .setTitle((if (hit.isNew(now)) getString(R.string.watch_new) else "") + hit.title)
            .setView(pad)
            .setPositiveButton(R.string.watch_info_open) { _, _ -> RemoteHub.openWatchHit(this, hit.urls.first()) }
            .setNegativeButton(R.string.close, null)
            .show()
        // Stored so that back and remote focus act on this dialog, with Open focused.
        dialog = info
        info.getButton(AlertDialog.BUTTON_POSITIVE)?.requestFocus()
    }

    /**
     * Common style for generated rows: single line with ellipsis, start-aligned, no all-caps and
     * no press animation.
     */
    private fun rowButton(label: String, textSize: Float) = Button(this).apply {
        // No press animation on generated rows
        stateListAnimator = null
        text = label; this.textSize = textSize; isAllCaps = false
        isSingleLine = true; ellipsize = TextUtils.TruncateAt.END
        textAlignment = View.TEXT_ALIGNMENT_VIEW_START
    }

    /**
     * Converts dp to pixels, dropping the fraction. At density 1.5, dp(7) is 10.5, which becomes
     * 10.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()

    // Removing a watch asks first, with Cancel focused
    private fun confirmRemoveWatch(w: Watches.Watch) {
        // Removes the watch by id only after confirmation. Cancel is focused so that a stray OK
        // keeps it.
        val confirm = AlertDialog.Builder(this)
            .setTitle(R.string.watch_remove_title)
            .setMessage("«${w.tag}» på ${w.site}")
            .setPositiveButton(R.string.watch_remove) { _, _ -> Watches.remove(w.id) }
            .setNegativeButton(R.string.cancel, null)
            .show()
        dialog = confirm
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE)?.requestFocus()
    }

    private fun openFavorite(fav: Favorites.Favorite) {
        // Media favorites open in the player, and everything else opens in the browser.
        if (fav.isMedia) startPlayer(fav.url.toUri()) else openBrowser(fav.url)
    }

    private fun confirmRemove(fav: Favorites.Favorite) {
        // Removes by URL after confirmation, with Cancel focused.
        val confirm = AlertDialog.Builder(this)
            .setTitle(R.string.favorite_remove_title)
            .setMessage("${fav.name}\n${fav.url}")
            .setPositiveButton(R.string.favorite_remove) { _, _ -> Favorites.remove(fav.url) }
            .setNegativeButton(R.string.cancel, null)
            .show()
        dialog = confirm
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE)?.requestFocus()
    }

    private fun openBrowser(url: String) {
        // Runs the same Germany code check as Play and Go, because Browse reaches here directly.
        if (Germany.isCode(url)) {
            findViewById<EditText>(R.id.url).setText("")
            Germany.showDialog(this)
            return
        }
        // Input that parses as a page is remembered and opened; otherwise the browser opens empty
        val browse = Intent(this, BrowserActivity::class.java)
        // When parsing fails, the browser opens with no data and "last_url" keeps its previous
        // value.
        UrlInput.parse(url, true)?.let { parsed ->
            getSharedPreferences("prefs", MODE_PRIVATE).edit().putString("last_url", url).apply()
            browse.data = parsed.url.toUri()
            browse.putExtra("auto_https", parsed.autoHttps)
        }
        startActivity(browse)
    }

    /**
     * The read grant passes along permission for content URIs, such as one received in onCreate.
     */
    private fun startPlayer(uri: Uri) = startActivity(
        Intent(this, PlayerActivity::class.java).setData(uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    )
}
