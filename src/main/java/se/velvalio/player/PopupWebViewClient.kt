package se.velvalio.player

import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import java.io.ByteArrayInputStream

import kotlin.jvm.internal.Ref

class PopupWebViewClient(
    private val allowSameSite: Boolean,
    private val browser: BrowserActivity,
    private val openedHere: Ref.BooleanRef,
    private val done: Ref.BooleanRef,
    private val owner: PopupChromeClient,
    private val sink: WebView
) : WebViewClient() {

    // A navigation in the popup: a same-site target from a real gesture is
    // opened in the main WebView; either way the sink is closed.
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        // The sink returns true below and never loads the URL itself. Only a same-site,
        // non-blocked target is reloaded in the main WebView.
        val host = request.url.host
        if (allowSameSite && !AdBlocker.isBlocked(host) && AdBlocker.sameSite(host, browser.pageHost)) {
            // This is set before the close runs, so the close does not count a same-site
            // navigation as blocked.
            openedHere.element = true
            browser.webView.loadUrl(request.url.toString())
        }
        // The close is posted so the sink is not destroyed while its own callback is still
        // running.
        browser.handler.post { PopupChromeClient.closeSink(done, browser, openedHere, owner, sink) }
        return true
    }

    // Every request in the sink gets an empty body so nothing runs in it.
    override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse {
        // An empty body is served for every request, including the first page load.
        return WebResourceResponse(
            "text/plain", "utf-8",
            ByteArrayInputStream(ByteArray(0))
        )
    }
}
