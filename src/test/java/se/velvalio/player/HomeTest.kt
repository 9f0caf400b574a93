/*
 * Robolectric tests of the home screen, MainActivity, driven through Host. They type into the
 * address field, click buttons or send remote actions, then check which activity is on top, its
 * intent, the stored preferences and the rows drawn. Favorites are saved through the screen, while
 * watches and archives are seeded as JSON in the "prefs" preferences before launch. After
 * long-click dialogs are answered they are read back through Favorites, Watches and Archives. Two
 * view-tree helpers collect a list's texts or find a row by substring. Further tests cover the
 * pairing QR, a VIEW intent from another app and the idle screensaver.
 */
package se.velvalio.player

import android.app.AlertDialog
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.Uri
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import io.nayuki.qrcodegen.QrCode
import java.net.InetAddress
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    private val host = Host()
    /**
     * Read before launch, so tests can seed watches and archives before home draws its lists.
     */
    private val prefs = host.app.getSharedPreferences("prefs", 0)

    @After
    fun close() = host.close()

    /**
     * Writes into whichever activity is on top, so it is only used while home is.
     */
    private fun type(text: String) = host.top.findViewById<EditText>(R.id.url).setText(text)
    /**
     * Steps after the click so Host starts or pops any activity the click caused.
     */
    private fun click(id: Int) { host.top.findViewById<View>(id).performClick(); host.step() }
    /**
     * Collects texts depth-first, parents before children; buttons are TextViews, so their labels
     * count too.
     */
    private fun texts(list: Int): List<String> {
        val out = mutableListOf<String>()
        fun walk(v: View) {
            if (v is TextView) out += v.text.toString()
            if (v is android.view.ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(host.top.findViewById(list))
        return out
    }
    /**
     * Returns the first TextView, depth-first, whose text contains the substring, not its parent
     * row; the !! fails the test when none matches.
     */
    private fun row(list: Int, text: String): View {
        fun find(v: View): View? = if (v is TextView && v.text.toString().contains(text)) v
            else (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        return find(host.top.findViewById(list))!!
    }
    /**
     * Presses the positive button of the most recently shown dialog.
     */
    private fun confirm() { ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); host.step() }

    @Test
    fun playOpensPlayerWithNormalizedAddressAndSavesText() {
        host.launch()
        // With an empty field, Play leaves home on top.
        click(R.id.play)
        assertTrue(host.top is MainActivity)
        type("example.com/live.m3u8")
        click(R.id.play)
        assertTrue(host.top is PlayerActivity)
        // The player gets https added to the typed address, while last_url keeps the text as
        // typed.
        assertEquals("https://example.com/live.m3u8", host.top.intent.dataString)
        assertEquals("example.com/live.m3u8", prefs.getString("last_url", null))
    }

    @Test
    fun browseOpensParsedAddressOrSearch() {
        host.launch()
        type("example.com")
        click(R.id.browse)
        // A bare domain becomes an https address with auto_https set, so the browser may fall back
        // to http.
        assertEquals("https://example.com", host.top.intent.dataString)
        assertTrue(host.top.intent.getBooleanExtra("auto_https", false))
        host.top.finish(); host.step()
        type("hej hopp")
        click(R.id.browse)
        assertTrue(host.top is BrowserActivity)
        // Text with a space becomes a search URL (the space encoded as %20) without auto_https.
        assertEquals("https://www.google.com/search?q=hej%20hopp", host.top.intent.dataString)
        assertFalse(host.top.intent.getBooleanExtra("auto_https", true))
    }

    @Test
    fun goSendsMediaToPlayerAndPagesToBrowser() {
        host.launch()
        val field = host.top.findViewById<EditText>(R.id.url)
        field.setText("example.com/clip.mp4")
        // Go on the keyboard sends a .mp4 address to the player and other addresses to the
        // browser.
        field.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_GO); host.step()
        assertTrue(host.top is PlayerActivity)
        host.top.finish(); host.step()
        host.top.findViewById<EditText>(R.id.url).apply { setText("example.com/page") }
            .onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_GO); host.step()
        assertTrue(host.top is BrowserActivity)
    }

    @Test
    fun favoritesSaveListOpenAndRemove() {
        host.launch()
        type("example.com/tv.m3u8")
        click(R.id.save_favorite)
        type("example.com/page")
        click(R.id.save_favorite)
        // Favorites are listed in the order saved, named by the typed text.
        assertEquals(listOf("example.com/tv.m3u8", "example.com/page"), texts(R.id.favorites_list))
        row(R.id.favorites_list, "tv.m3u8").performClick(); host.step()
        assertTrue(host.top is PlayerActivity)
        host.top.finish(); host.step()
        row(R.id.favorites_list, "page").performClick(); host.step()
        assertTrue(host.top is BrowserActivity)
        host.top.finish(); host.step()
        // The long click only asks; nothing is removed until the dialog is confirmed.
        row(R.id.favorites_list, "page").performLongClick()
        confirm()
        assertEquals(listOf("example.com/tv.m3u8"), Favorites.all().map { it.name })
        assertEquals(listOf("example.com/tv.m3u8"), texts(R.id.favorites_list))
    }

    @Test
    fun storedWatchesShowGroupedHitsAndRemoveAsksFirst() {
        val now = System.currentTimeMillis()
        // Builds one stored hit: key, title, its URLs and when it was first seen.
        val hit = { key: String, title: String, urls: List<String>, first: Long ->
            JSONObject().put("key", key).put("title", title).put("urls", JSONArray(urls)).put("first", first)
        }
        // One watch on the page with two hits: the first seen now with two URLs, the other with
        // first 0.
        prefs.edit().putString("watches", JSONArray().put(JSONObject().put("id", "w1").put("page", "https://www.sport.example/live")
            .put("tag", "aik").put("checked", now).put("hits", JSONArray()
                .put(hit("a", "AIK - MFF", listOf("https://sport.example/aik-mff-1", "https://sport.example/aik-mff-2"), now))
                .put(hit("b", "AIK - DIF", listOf("https://sport.example/aik-dif"), 0L)))).toString()).apply()
        host.launch()
        val shown = texts(R.id.watches_list)
        // The group header shows the page's host without www and the count of watches.
        assertTrue(shown.contains("sport.example · 1 bevakning"))
        assertTrue(shown.any { it.startsWith("«aik» · kollad ") })
        // A hit with two URLs gets one row per URL, numbered 1 and 2; only the recent hit gets the
        // prefix.
        assertTrue(shown.contains("NY · AIK - MFF · kamera 1"))
        assertTrue(shown.contains("NY · AIK - MFF · kamera 2"))
        assertTrue(shown.contains("AIK - DIF"))
        row(R.id.watches_list, "kamera 2").performClick(); host.step()
        // The second camera row opens its own URL, the second in the list, in the browser with
        // auto_play.
        assertEquals("https://sport.example/aik-mff-2", host.top.intent.dataString)
        assertTrue(host.top.intent.getBooleanExtra("auto_play", false))
        host.top.finish(); host.step()
        row(R.id.watches_list, "«aik»").performLongClick()
        // Still stored while the dialog is open; it goes only on confirm.
        assertEquals(1, Watches.all().size)
        confirm()
        assertTrue(Watches.all().isEmpty())
        // Once no watch remains, the section's title is hidden.
        assertEquals(View.GONE, host.top.findViewById<View>(R.id.watches_title).visibility)
    }

    @Test
    fun storedArchiveShowsItemsOpensThemAndRemoveAsksFirst() {
        prefs.edit().putString("archives", JSONArray().put(JSONObject().put("id", "a1").put("page", "https://tv.example/arkiv")
            .put("title", "Arkivet").put("checked", 1L).put("items", JSONArray()
                .put(JSONObject().put("url", "https://tv.example/v/1.mp4").put("title", "Första"))
                .put(JSONObject().put("url", "https://tv.example/v/2").put("title", "Andra")))).toString()).apply()
        host.launch()
        // The header shows the item count, followed by the items in stored order.
        assertEquals(listOf("Arkivet · 2 videor", "Första", "Andra"), texts(R.id.archives_list))
        // An item whose URL ends in .mp4 opens in the player.
        row(R.id.archives_list, "Första").performClick(); host.step()
        assertTrue(host.top is PlayerActivity)
        host.top.finish(); host.step()
        row(R.id.archives_list, "Arkivet").performLongClick()
        // The neutral button leaves the archive stored; only the positive button, pressed next,
        // removes it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick(); host.step()
        assertEquals(1, Archives.all().size)
        confirm()
        assertTrue(Archives.all().isEmpty())
    }

    @Test
    fun pairingCardShowsRemoteQrAndShrinksOnceScanned() {
        val cm = host.app.getSystemService(ConnectivityManager::class.java)
        // Gives the active network a /24 link address, which the pairing card puts in the QR URL
        // with the remote server's port and pin.
        shadowOf(cm).setLinkProperties(cm.activeNetwork, LinkProperties().apply {
            addLinkAddress(LinkAddress(InetAddress.getByName("192.0.2.10"), 24))
        })
        val home = host.launch()
        assertEquals(RemoteServer.pin, home.findViewById<TextView>(R.id.pair_code).text.toString())
        val bitmap = (home.findViewById<ImageView>(R.id.pair_qr).drawable as BitmapDrawable).bitmap
        val qr = QrCode.encodeText("http://192.0.2.10:${RemoteServer.port}/?pin=${RemoteServer.pin}", QrCode.Ecc.MEDIUM)
        // One pixel per module plus a 2-pixel quiet border on each side; e.g. a 29-module code
        // gives a 33-pixel bitmap with module (0,0) at pixel (2,2).
        assertEquals(qr.size + 4, bitmap.width)
        for (y in 0 until qr.size) for (x in 0 until qr.size)
            assertEquals(qr.getModule(x, y), bitmap.getPixel(x + 2, y + 2) == android.graphics.Color.BLACK)
        // The size control is hidden until a phone scans the code; after Pairing.onScanned it
        // shows, and the toggle is hidden.
        assertEquals(View.GONE, home.findViewById<View>(R.id.pair_size).visibility)
        Pairing.onScanned(home); host.step()
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.pair_size).visibility)
        assertEquals(View.GONE, home.findViewById<View>(R.id.pair_toggle).visibility)
        assertEquals("Mobilen är ansluten", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun remoteStepsFocusClicksAndClosesDialogs() {
        val home = host.launch()
        // Host launches with touch mode off, so home starts with focus on the browse button.
        assertTrue(home.findViewById<View>(R.id.browse).isFocused)
        // On home a remote cursor move steps focus between views instead of moving a pointer.
        RemoteHub.dispatch(JSONObject().put("action", "cursor_move").put("dx", 60).put("dy", 20)); host.step()
        assertTrue(home.findViewById<View>(R.id.save_favorite).isFocused)
        type("example.com/x.m3u8")
        // A remote click presses the focused button, saving the typed text as a favorite.
        RemoteHub.dispatch(JSONObject().put("action", "click")); host.step()
        assertEquals(listOf("example.com/x.m3u8"), Favorites.all().map { it.name })
        row(R.id.favorites_list, "x.m3u8").performLongClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // Back closes the open dialog without confirming it, so the favorite stays.
        RemoteHub.dispatch(JSONObject().put("action", "back")); host.step()
        assertFalse(dialog.isShowing)
        assertEquals(1, Favorites.all().size)
    }

    @Test
    fun viewIntentGoesStraightToPlayer() {
        // As another app opens a video: the package manager resolves the implicit intent, to home.
        val view = Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("https://example.com/a.mp4"), "video/mp4")
            .addCategory(Intent.CATEGORY_BROWSABLE)
        // The implicit VIEW intent for a video resolves to home, not to the player directly.
        assertEquals(MainActivity::class.java.name, host.app.packageManager.resolveActivity(view, 0)!!.activityInfo.name)
        host.launch(view)
        assertTrue(host.top is PlayerActivity)
        assertEquals("https://example.com/a.mp4", host.top.intent.dataString)
        // Home finishes in onCreate, so Host destroys it unstacked and only the player remains.
        assertEquals(1, host.activities.size)
    }

    @Test
    fun threeIdleMinutesStartScreensaverAndAKeyEndsIt() {
        host.launch()
        // 179 s of idle looper time is just under three minutes, so home stays; 2 s more crosses
        // it.
        host.step(179_000)
        assertTrue(host.top is MainActivity)
        host.step(2_000)
        assertTrue(host.top is ScreensaverActivity)
        // A full key press, down and up, ends the screensaver and returns to home.
        host.top.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER))
        host.top.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER))
        host.step()
        assertTrue(host.top is MainActivity)
    }
}
