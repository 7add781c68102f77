/*
 * Sorts sports events by startEpoch, smallest first, the same ordering StartEpochAscComparator
 * gives.
 */
package tv.seldevo.nativeplayer

import kotlin.comparisons.compareValues

import tv.seldevo.nativeplayer.model.SportsEvent

private class StartEpochComparator : Comparator<SportsEvent> {
    override fun compare(a: SportsEvent, b: SportsEvent): Int = compareValues(a.startEpoch, b.startEpoch)
}
