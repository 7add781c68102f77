/*
 * Orders sports events by ascending startEpoch, and equal start times compare as zero.
 */
package tv.seldevo.nativeplayer

import kotlin.comparisons.compareValues

import tv.seldevo.nativeplayer.model.SportsEvent

private class StartEpochAscComparator : Comparator<SportsEvent> {
    override fun compare(a: SportsEvent, b: SportsEvent): Int = compareValues(a.startEpoch, b.startEpoch)
}
