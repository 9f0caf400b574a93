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
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref

/** WebViewClient för probeVideo: blockerar media och inspekterar sidan när media begärs eller sidan laddats klart. */
class WatchesProbeVideoClient(
    private val finished: Ref.BooleanRef,
    private val media: AtomicBoolean,
    private val wv: WebView,
    private val timeout: Ref.ObjectRef<Runnable>,
    private val done: (Boolean?) -> Unit
) : WebViewClient() {
    override fun onPageFinished(view: WebView, u: String) {
        // Ge sidan tid att starta uppspelningen innan den inspekteras.
        Watches.main.postDelayed({ Watches.probeVideoInspect(finished, media, wv, timeout, done) }, Watches.PROBE_SETTLE_MS)
    }

    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
        // Only main-frame failures end the probe; subresource errors are ignored.
        if (request.isForMainFrame) Watches.probeVideoFinish(finished, timeout, done, wv, null)
    }

    override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, response: WebResourceResponse) {
        // A main-page status of 400 or above ends the probe the same way.
        if (request.isForMainFrame && response.statusCode >= 400) Watches.probeVideoFinish(finished, timeout, done, wv, null)
    }

    override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
        // The certificate error is refused and the probe ends at once.
        handler.cancel()
        Watches.probeVideoFinish(finished, timeout, done, wv, null)
    }

    override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail?): Boolean {
        // Handled: the probe ends without an answer and the app process lives on.
        Watches.probeVideoFinish(finished, timeout, done, wv, null)
        return true
    }

    override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
        val url = request.url.toString()
        // Non-media requests load normally.
        if (!Watches.MEDIA.containsMatchIn(url)) return null
        // Första medieförfrågan startar en inspektion på huvudtråden.
        if (!media.getAndSet(true)) {
            // shouldInterceptRequest runs off the main thread, hence the atomic flag and the post
            // to main.
            Watches.main.post { Watches.probeVideoInspect(finished, media, wv, timeout, done) }
        }
        // Själva mediet hämtas inte; svaret är tomt.
        return WebResourceResponse("text/plain", "utf-8", ByteArrayInputStream(ByteArray(0)))
    }
}
