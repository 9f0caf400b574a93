/*
 * Runnable kept in timeout.element. When it runs, it hands its WebView, shared flags, script and
 * callback unchanged to Watches.loadScriptTimeout, which decides how the load ends.
 */
package se.velvalio.player

import android.webkit.WebView
import kotlin.jvm.internal.Ref

class WatchesLoadScriptTimeout(
    private val view: WebView,
    private val collecting: Ref.BooleanRef,
    private val finished: Ref.BooleanRef,
    private val failing: Ref.BooleanRef,
    private val js: String,
    private val timeout: Ref.ObjectRef<Runnable>,
    private val done: (String?, String?) -> Unit
) : Runnable {
    override fun run() {
        Watches.loadScriptTimeout(view, collecting, finished, failing, js, timeout, done)
    }
}
