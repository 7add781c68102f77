/*
 * Breaks ties left by the given comparator with ascending startEpoch, so an event starting at 100
 * precedes one at 200.
 */
package tv.seldevo.nativeplayer

import tv.seldevo.nativeplayer.model.SportsEvent

internal class SportsStartEpochComparator(private val previous: Comparator<SportsEvent>) : Comparator<SportsEvent> {
    override fun compare(a: SportsEvent, b: SportsEvent): Int {
        val previousCompare = previous.compare(a, b)
        if (previousCompare != 0) return previousCompare
        return compareValues(a.startEpoch, b.startEpoch)
    }
}
