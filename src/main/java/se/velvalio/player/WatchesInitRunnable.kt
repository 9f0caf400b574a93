package se.velvalio.player

class WatchesInitRunnable : Runnable {
    override fun run() {
        // Körs varje minut; kontrollerar alla bevakningar om hubben är aktiv och minst fem minuter gått sedan förra körningen.
        if (RemoteHub.isActive() && System.currentTimeMillis() - Watches.lastRun >= Watches.INTERVAL_MS) Watches.checkAll()
        // Reposts itself every 60 seconds whether or not checkAll ran, keeping the loop alive.
        Watches.main.postDelayed(this, 60_000)
    }
}
