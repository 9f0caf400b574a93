package se.velvalio.player

import android.os.Message
import android.os.SystemClock
import android.view.View
import android.webkit.GeolocationPermissions
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.FrameLayout

import kotlin.jvm.internal.Ref

/**
 * Chrome client for the main WebView: sinks popup windows, shows fullscreen
 * video, suppresses JS dialogs while ad blocking is on and grants only the
 * protected-media permission.
 */
class PopupChromeClient(
    private val browser: BrowserActivity
) : WebChromeClient()
{
    // ---- popup windows ------------------------------------------------
    //
    // A permitted popup gets a bare sink WebView as its transport target.
    // The sink serves empty bodies for every request and is closed on its
    // first navigation or after a timeout. All other popups are refused.
    override fun onCreateWindow(
        view: WebView,
        isDialog: Boolean,
        isUserGesture: Boolean,
        resultMsg: Message
    ): Boolean {
        // Only a popup from a user gesture may lead to a same-site
        // navigation in the main WebView.
        var allowSameSite = isUserGesture

        // A gesture right after our own auto-tap isn't the user's.
        if (allowSameSite && browser.justAutoTapped()) allowSameSite = false

        val now = SystemClock.uptimeMillis()
        // At most one live sink at a time, and at least 1000 ms between sinks. Uptime is used so
        // wall-clock changes cannot affect the gap.
        if (!isUserGesture || browser.popupSinks >= 1 || now - browser.lastPopupSinkAt < 1000L)
        {
            // Not a user-gesture popup OR we already have a live sink
            // OR we just sunk one in the last second — suppress
            // outright.
            browser.countBlocked()
            // Returning false refuses the popup, and resultMsg is never sent.
            return false
        }
        browser.lastPopupSinkAt = now
        // Only closeSink decrements this, and done makes that happen exactly once per
        // sink.
        browser.popupSinks++

        val sink = WebView(browser)
        val done = Ref.BooleanRef()  // closing is idempotent
        val openedHere = Ref.BooleanRef()

        sink.webViewClient = PopupWebViewClient(
            allowSameSite, browser, openedHere, done, this, sink
        )

        // The sink is attached only after it is placed in the transport and the message is sent.
        val transport = resultMsg.obj as WebView.WebViewTransport
        transport.webView = sink
        resultMsg.sendToTarget()

        // Safety valve — if for any reason we don't get a navigation
        // in 3 seconds, close the sink so nothing accumulates.
        browser.handler.postDelayed(
            {
                // This races the sink's own navigation close, and whichever runs second returns
                // early on done.
                closeSink(
                    done, browser, openedHere, this, sink
                )
            },
            3000
        )
        return true
    }

    // ---------------- fullscreen video ----------------

    override fun onShowCustomView(view: View, callback: WebChromeClient.CustomViewCallback)
    {
        if (browser.customView != null)
        {
            // Only one custom view is shown at a time, so a second request is dismissed at once.
            callback.onCustomViewHidden()
            return
        }
        browser.customView = view
        browser.customViewCallback = callback
        browser.fullscreenContainer.addView(view, FrameLayout.LayoutParams(-1, -1))
        browser.fullscreenContainer.visibility = View.VISIBLE
        browser.setFullscreenMode(true)
        browser.killOverlays()
        // Overlays are cleared now and again after 1500 ms.
        browser.handler.postDelayed({ browser.killOverlays() }, 1500)
    }

    override fun onHideCustomView()
    {
        // Repeated hide calls are no-ops.
        if (browser.customView == null) return
        browser.customViewCallback = null
        val stale = browser.customView
        browser.customView = null
        browser.fullscreenContainer.removeView(stale)
        browser.fullscreenContainer.visibility = View.GONE
        browser.setFullscreenMode(false)
    }

    // ---------------- JS dialogs ----------------

    override fun onJsAlert(
        view: WebView, url: String, message: String, result: JsResult
    ): Boolean
    {
        // Returning false leaves the dialog to WebView's default handling.
        if (!browser.adblockOn) return false
        // Cancelling resolves the dialog as dismissed without showing it.
        result.cancel()
        browser.countBlocked()
        return true
    }

    override fun onJsConfirm(
        view: WebView, url: String, message: String, result: JsResult
    ): Boolean
    {
        if (!browser.adblockOn) return false
        result.cancel()
        browser.countBlocked()
        return true
    }

    override fun onJsPrompt(
        view: WebView, url: String, message: String, defaultValue: String?, result: JsPromptResult
    ): Boolean
    {
        if (!browser.adblockOn) return false
        result.cancel()
        browser.countBlocked()
        return true
    }

    override fun onJsBeforeUnload(
        view: WebView, url: String, message: String, result: JsResult
    ): Boolean
    {
        // Always let the page unload without showing a dialog.
        result.confirm()
        // The unload is confirmed, so the page always navigates away.
        return true
    }

    // ---------------- permissions / geolocation ----------------

    override fun onPermissionRequest(request: PermissionRequest)
    {
        // Only protected media is granted, even when more resources were requested. Any request
        // without it is denied outright.
        if (request.resources.contains(PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID))
            request.grant(arrayOf(PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID))
        else
            request.deny()
    }

    /**
     * Location is always denied and not retained, so each origin asks again.
     */
    override fun onGeolocationPermissionsShowPrompt(
        origin: String, callback: GeolocationPermissions.Callback
    ) = callback.invoke(origin, false, false)

    companion object
    {
        /**
         * Idempotent close for a popup sink WebView. Called from the sink's
         * shouldOverrideUrlLoading or from the 3-second timer, whichever
         * gets there first.
         */
        fun closeSink(
            done: Ref.BooleanRef,
            activity: BrowserActivity,
            openedHere: Ref.BooleanRef,
            owner: PopupChromeClient,
            view: WebView
        )
        {
            if (done.element) return
            done.element = true
            // The count is updated before the WebView is torn down, so a failing destroy cannot
            // leak a sink slot.
            activity.popupSinks--
            if (!openedHere.element) activity.countBlocked()
            // Failures from stopLoading or destroy are swallowed.
            runCatching {
                view.stopLoading()
                view.destroy()
            }
        }
    }
}
