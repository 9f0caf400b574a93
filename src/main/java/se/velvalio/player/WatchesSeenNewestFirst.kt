package se.velvalio.player

import java.util.Comparator

class WatchesApplyResultSortedByDescending1<T> : Comparator<Any?> {
    /**
     * Compares b before a, so entries with larger Long values come first.
     */
    public override fun compare(a: Any?, b: Any?): Int =
        compareValues((b as Map.Entry<*, *>).value as Long, (a as Map.Entry<*, *>).value as Long)
}
