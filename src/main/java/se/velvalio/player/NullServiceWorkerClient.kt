/*
 * Service worker client that never intercepts: returning null for each request lets every
 * service-worker fetch load normally.
 */
package se.velvalio.player

import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse

import androidx.webkit.ServiceWorkerClientCompat

class NullServiceWorkerClient : ServiceWorkerClientCompat()
{
    override fun shouldInterceptRequest(request: WebResourceRequest): WebResourceResponse? = null
}
