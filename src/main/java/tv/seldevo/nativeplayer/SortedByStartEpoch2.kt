/*
 * Compares events by startEpoch so that sorting puts earlier starts first.
 */
package tv.seldevo.nativeplayer

import tv.seldevo.nativeplayer.model.SportsEvent

class SortedByStartEpoch2<T> : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        // A null or non-SportsEvent argument fails the cast.
        return compareValues((a as SportsEvent).startEpoch, (b as SportsEvent).startEpoch)
    }
}
