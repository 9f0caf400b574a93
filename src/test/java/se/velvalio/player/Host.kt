package se.velvalio.player

import android.app.Activity
import android.content.Intent
import android.os.Looper
import androidx.test.platform.app.InstrumentationRegistry
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * The Android host's part under Robolectric, and no more: starts the app from the manifest's
 * launcher entry, launches each activity that an activity starts, delivers CLEAR_TOP intents to
 * the activity already in the stack, resumes the one a finish returns to, and runs the main
 * looper.
 */
class Host {
    val app = RuntimeEnvironment.getApplication()
    private val stack = ArrayList<ActivityController<out Activity>>()

    val top: Activity get() = stack.last().get()

    /** The activities in the stack, bottom first. */
    val activities: List<Activity> get() = stack.map { it.get() }

    /** Starts the app as the TV's launcher does. */
    fun launch(intent: Intent = app.packageManager.getLeanbackLaunchIntentForPackage(app.packageName)!!): Activity {
        // A TV is steered with keys, never in touch mode.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
        start(intent)
        settle()
        return top
    }

    /** Runs what is due on the main looper, [ms] of clock ahead, and hosts what that starts or ends. */
    fun step(ms: Long = 0) {
        settle()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        settle()
    }

    /** Runs the main looper along with real time, where threads do the work, until [what] holds or
     *  20 s have passed. */
    fun until(what: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!what() && System.currentTimeMillis() < end) { step(); Thread.sleep(10) }
    }

    /** Ends the run: every activity finishes, and the hidden pages' loads run out their time, so
     *  the app's queues stand empty for the next test. */
    fun close() {
        while (stack.isNotEmpty()) { top.finish(); settle() }
        repeat(8) { step(31_000) }
    }

    private fun settle() {
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            val next = shadowOf(app).nextStartedActivity
            if (next != null) { start(next); continue }
            val ended = stack.lastOrNull()?.takeIf { it.get().isFinishing } ?: return
            stack.removeAt(stack.size - 1)
            ended.pause().stop().destroy()
            stack.lastOrNull()?.restart()?.resume()?.topActivityResumed(true)
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun start(intent: Intent) {
        // Only this app's own activities are hosted (not the system's installer or settings).
        val name = intent.component?.className
            ?: app.packageManager.resolveActivity(intent, 0)?.activityInfo?.name ?: return
        val cls = try { Class.forName(name) as Class<out Activity> } catch (_: ClassNotFoundException) { return }
        if (intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0) {
            val at = stack.indexOfLast { it.get().javaClass == cls }
            if (at >= 0) {
                while (stack.size > at + 1) stack.removeAt(stack.size - 1).pause().stop().destroy()
                stack[at].pause().newIntent(intent).resume()
                return
            }
        }
        stack.lastOrNull()?.let { if (!it.get().isFinishing) it.pause().stop() }
        val created = Robolectric.buildActivity(cls, intent).create()
        // An activity that finishes in onCreate is destroyed without being shown.
        if (created.get().isFinishing) created.destroy()
        else {
            // Robolectric's Activity.getCurrentFocus answers from a field of its own; the window
            // keeps it up to date, as Android's does.
            val activity = created.get()
            activity.window.decorView.viewTreeObserver.addOnGlobalFocusChangeListener { _, now ->
                shadowOf(activity).setCurrentFocus(now)
            }
            stack.add(created.start().postCreate(null).resume().visible().topActivityResumed(true))
            shadowOf(activity).setCurrentFocus(activity.window.decorView.findFocus())
        }
    }
}
