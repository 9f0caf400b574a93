package se.velvalio.player

import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.os.Looper

/**
 * Idle screensaver: after `IDLE_MS` without a [poke], starts `ScreensaverActivity` over the watched
 * activity. If that activity is a [Screen], it only does so once [Screen.canSleep] agrees.
 */
object Idle {

    /** Implemented by an Activity that may hold off the screensaver. */
    interface Screen {
        /** Called after a full idle wait. Answer (immediately or later) whether it's OK to show
         *  the screensaver; false starts a new idle wait. */
        fun canSleep(answer: (Boolean) -> Unit)
    }

    private const val IDLE_MS = 180_000L
    private val handler = Handler(Looper.getMainLooper())
    private var current: Activity? = null

    private val check = Runnable {
        val act = current ?: return@Runnable
        val screen = act as? Screen
        if (screen == null) {
            sleep(act)
        } else {
            // The answer may arrive after a later watch() or unwatch(), so it only counts while
            // the same activity is still watched. A refusal starts a fresh idle wait.
            screen.canSleep { ok -> if (current === act) if (ok) sleep(act) else poke() }
        }
    }

    private fun sleep(act: Activity) {
        // A finishing activity is not used to start the screensaver.
        if (!act.isFinishing) act.startActivity(Intent(act, ScreensaverActivity::class.java))
    }

    /** Starts watching idleness on this screen. */
    fun watch(act: Activity) { current = act; poke() }

    /** Stops watching on this screen. */
    fun unwatch(act: Activity) {
        // Only the watched activity can stop watching. A late call from an activity already
        // replaced by watch() is ignored.
        if (current === act) { current = null; handler.removeCallbacks(check) }
    }

    /** Restarts the idle wait; should be called on every user input. */
    fun poke() {
        // Cancelling first keeps at most one check pending, so every poke restarts the full wait.
        handler.removeCallbacks(check)
        if (current != null) handler.postDelayed(check, IDLE_MS)
    }
}
