/*
 * Chains onto another event comparator, whose verdict wins; only when it returns zero are the
 * events ordered by ascending startEpoch.
 */
package tv.seldevo.nativeplayer

import kotlin.comparisons.compareValues

import tv.seldevo.nativeplayer.model.SportsEvent

private class ThenStartEpochComparator(
    private val previous: Comparator<SportsEvent>,
) : Comparator<SportsEvent> {
    override fun compare(a: SportsEvent, b: SportsEvent): Int {
        val primary = previous.compare(a, b)
        return if (primary != 0) primary else compareValues(a.startEpoch, b.startEpoch)
    }
}
