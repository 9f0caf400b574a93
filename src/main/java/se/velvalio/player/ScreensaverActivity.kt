/*
 * Full-screen activity showing a BounceView that closes on the first key release, touch release or
 * remote command. While resumed it is attached to RemoteHub under the screen name "screensaver",
 * and it detaches before pausing. Navigation commands are passed back unhandled so they still take
 * effect after it closes.
 */
package se.velvalio.player

import android.app.Activity
import android.os.Bundle
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import org.json.JSONObject

class ScreensaverActivity : Activity(), RemoteTarget {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(BounceView(this))
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
    }

    // Jede Taste oder Berührung beendet den Bildschirmschoner.
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Returning true consumes every key event, key-downs included, so none reaches default
        // handling.
        if (event.action == KeyEvent.ACTION_UP) finish()
        return true
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (ev.action == MotionEvent.ACTION_UP) finish()
        return true
    }

    // Jeder Befehl beendet den Bildschirmschoner; Navigationsbefehle laufen danach weiter.
    override fun onRemoteCommand(action: String, cmd: JSONObject): Boolean {
        finish()
        // Returning false for the four navigation actions lets RemoteHub.dispatch still run them
        // on this finishing activity; every other action ends with just closing it.
        return action !in setOf("open_player", "open_browser", "open_watch", "home")
    }

    override fun onResume() {
        super.onResume()
        RemoteHub.attach(this, "screensaver")
    }

    override fun onPause() {
        // RemoteHub.detach checks identity, so this cannot clear a newer activity that has already
        // attached.
        RemoteHub.detach(this)
        super.onPause()
    }
}
