/*
 * Orders map entries by their Long value, largest first; a non-Long value throws.
 */
package se.velvalio.player

import java.util.Comparator

class WatchesSeenNewestFirst : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int =
        compareValues((b as Map.Entry<*, *>).value as Long, (a as Map.Entry<*, *>).value as Long)
}
