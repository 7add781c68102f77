/*
 * Ranks sports events that are live at a given time ahead of all others.
 */
package tv.seldevo.nativeplayer

import kotlin.comparisons.compareValues

import tv.seldevo.nativeplayer.model.SportsEvent

/**
 * Live maps to 0 and others to 1, so events within a group compare equal.
 */
fun liveFirstComparator(now: Long): Comparator<SportsEvent> =
    compareBy { if (it.isLive(now)) 0 else 1 }

private class LiveFirstComparator(private val nowEpoch: Long) : Comparator<SportsEvent> {
    override fun compare(a: SportsEvent, b: SportsEvent): Int =
        compareValues(if (a.isLive(nowEpoch)) 0 else 1, if (b.isLive(nowEpoch)) 0 else 1)
}
