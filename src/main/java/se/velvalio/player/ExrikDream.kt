/*
 * A screensaver that fills the screen with a non-interactive BounceView while the device dreams.
 */
package se.velvalio.player

import android.service.dreams.DreamService

class ExrikDream : DreamService() {
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        isInteractive = false
        isFullscreen = true
        setContentView(BounceView(this))
    }
}
