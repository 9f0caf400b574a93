package se.velvalio.player

import android.app.Application

class EnkelApp : Application() {
    /**
     * Runs once per process, before any activity is created.
     */
    override fun onCreate() {
        super.onCreate()
        Favorites.init(this)
        Watches.init(this)
        Archives.init(this)
        Germany.init(this)
        RemoteServer.start(this)
        // Lokal proxy med säker DNS för webbläsaren
        DnsProxy.start()
    }
}
