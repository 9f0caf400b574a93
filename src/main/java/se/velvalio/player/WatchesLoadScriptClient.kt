package se.velvalio.player

import android.net.http.SslError
import android.webkit.RenderProcessGoneDetail
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import java.io.ByteArrayInputStream
import kotlin.jvm.internal.Ref

/** WebViewClient för loadScript: samlar in sidans resultat eller rapporterar fel via [done]. */
class WatchesLoadScriptClient(
    private val collecting: Ref.BooleanRef,
    private val finished: Ref.BooleanRef,
    private val failing: Ref.BooleanRef,
    private val wv: WebView,
    private val js: String,
    private val timeout: Ref.ObjectRef<Runnable>,
    private val done: (String?, String?) -> Unit
) : WebViewClient() {
    override fun onPageFinished(view: WebView, url: String) {
        // Ge sidan tid att ladda klart innan resultatet samlas in.
        Watches.main.postDelayed({ Watches.loadScriptCollect(collecting, finished, failing, wv, js, timeout, done) }, Watches.SETTLE_MS)
    }

    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
        // Subresource failures are ignored; only the main page decides the outcome.
        if (!request.isForMainFrame) return
        // Falls back to a fixed text when the error has no description.
        val genericError = error.description?.toString() ?: "Kunde inte läsa sidan"
        // Andra fel än misslyckad namnuppslagning rapporteras direkt när DNS-proxyn inte är aktiv.
        if (error.errorCode != ERROR_HOST_LOOKUP && !DnsProxy.active) {
            Watches.loadScriptFinish(finished, timeout, done, wv, null, genericError)
            return
        }
        // Annars avgör en DNS-kontroll vilket felmeddelande som visas; tidsgränsen stoppas under tiden.
        failing.element = true
        Watches.main.removeCallbacks(timeout.element)
        val host = request.url.host
        val bypass = DnsProxy.active
        // The DNS-specific message is shown only for TV_DNS_FAILS; any other result keeps the
        // page's own error text.
        DnsCheck.check(host, bypass) { result ->
            val errorText = if (result == DnsCheck.Result.TV_DNS_FAILS) {
                Watches.app.getString(R.string.dns_watch_error)
            } else genericError
            Watches.loadScriptFinish(finished, timeout, done, wv, null, errorText)
        }
    }

    override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, response: WebResourceResponse) {
        if (request.isForMainFrame && response.statusCode >= 400) {
            // A main-page status of 400 or above ends the load with the code in the text, e.g.
            // "Sidan svarade 404".
            Watches.loadScriptFinish(finished, timeout, done, wv, null, "Sidan svarade ${response.statusCode}")
        }
    }

    override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
        // Cancelling stops the load instead of continuing past the certificate error.
        handler.cancel()
        // Certifikatfel avbryter laddningen och rapporteras som fel.
        Watches.loadScriptFinish(finished, timeout, done, wv, null, "Ogiltigt certifikat")
    }

    override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail?): Boolean {
        failing.element = true
        Watches.loadScriptFinish(finished, timeout, done, wv, null, "Webbläsaren kraschade")
        // Returning true reports the renderer crash as handled, so the app process is not killed
        // along with it.
        return true
    }

    override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
        // Media hämtas aldrig i bevakningsvyn; sådana förfrågningar får ett tomt svar.
        return if (Watches.MEDIA.containsMatchIn(request.url.toString()))
            WebResourceResponse("text/plain", "utf-8", ByteArrayInputStream(ByteArray(0))) else null
    }
}
