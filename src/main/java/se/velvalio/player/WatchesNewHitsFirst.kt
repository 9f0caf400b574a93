/*
 * Sorts Hits that are new at now before the rest; a non-Hit argument throws ClassCastException.
 */
package se.velvalio.player

import java.util.Comparator

class WatchesNewHitsFirst(private val now: Long) : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int =
        compareValues((b as Watches.Hit).isNew(now), (a as Watches.Hit).isNew(now))
}
