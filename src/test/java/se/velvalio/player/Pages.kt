package se.velvalio.player

import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowWebView

/**
 * Robolectric's WebView loads nothing and runs no script. This shadow keeps each WebView the app
 * creates, so a test can play the page: call its client's callbacks and hand its
 * evaluateJavascript callback what the script would return.
 */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    @RealObject lateinit var view: WebView

    @Implementation
    override fun ensureProviderCreated() {
        super.ensureProviderCreated()
        if (created.none { it === view }) created += view
    }

    companion object {
        val created = mutableListOf<WebView>()
    }
}

/** The WebView that loaded [url] last. */
fun webViewFor(url: String): WebView = RecordingWebView.created.last { shadowOf(it).lastLoadedUrl == url }

/** Ends the page load and answers the script the app then runs with [answer]. */
fun WebView.answer(host: Host, answer: String?, settle: Long = 6_000) {
    shadowOf(this).webViewClient.onPageFinished(this, shadowOf(this).lastLoadedUrl)
    host.step(settle)
    shadowOf(this).lastEvaluatedJavascriptCallback.onReceiveValue(answer)
    host.step()
}

/** What LINKS_JS returns: a JSON string of [href, text, image, context] arrays. */
fun linksAnswer(vararg links: List<String>): String =
    JSONObject.quote(JSONArray(links.map { JSONArray(it) }).toString())

/** A request for [url] as the WebView hands it to its client. */
fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = mainFrame
    override fun isRedirect() = false
    override fun hasGesture() = false
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}
