/*
 * Runs one revive tick: before reviveUntil it probes the recorded dead streams on a background
 * thread and plays the first that answers or reschedules itself; after it, auto-play stops and the
 * stream is reported ended.
 */
package se.velvalio.player

import android.widget.Toast

import kotlin.concurrent.thread

class ReviveTickRunnable(private val browser: BrowserActivity) : Runnable
{
    override fun run()
    {
        if (!browser.reviving) return
        val now = System.currentTimeMillis()
        // reviveUntil is compared with wall-clock milliseconds, so it must be set from
        // System.currentTimeMillis as well.
        if (now > browser.reviveUntil)
        {
            browser.stopAutoPlay()
            browser.hideLoading()
            Toast.makeText(
                browser,
                browser.streamEndedText(),
                Toast.LENGTH_LONG
            ).show()
            browser.updatePlayButton()
            return
        }
        browser.reviveTicks++
        val page = browser.deadPage ?: browser.webView.url
        val ua = browser.webView.settings.userAgentString
        // The keys are copied on the main thread so the background probe works on a fixed list.
        val candidates = browser.deadStreams.keys.toList()
        thread(isDaemon = true) {
            val alive = candidates.firstOrNull { browser.streamAnswers(it, page, ua!!) }
            browser.handler.post {
                // Reviving may have stopped while the probe ran, in which case its result is
                // dropped.
                if (!browser.reviving) return@post
                if (alive != null)
                {
                    browser.deadStreams.remove(alive)
                    browser.stopAutoPlay()
                    browser.detectedUrl = alive
                    browser.detectedPriority = 3
                    browser.playDetected()
                    return@post
                }
                // No stream answered: on every second tick reload the
                // page fresh, then check again in 20 seconds.
                if (browser.reviveTicks % 2 == 0 && page != null) browser.loadFresh(page)
                // Here this is the runnable itself, so the ticks repeat until a stream answers,
                // reviving is cleared or the deadline passes.
                browser.handler.postDelayed(this, BrowserActivity.REVIVE_TICK_MS)
            }
        }
    }
}
