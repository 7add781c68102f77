/*
 * Puts events that are live at the fixed instant now before all others; two live events tie.
 */
package tv.seldevo.nativeplayer

import tv.seldevo.nativeplayer.model.SportsEvent

internal class SportsLiveFirstComparator(private val now: Long) : Comparator<SportsEvent> {
    override fun compare(a: SportsEvent, b: SportsEvent): Int = compareValues(
        if (a.isLive(now)) 0 else 1,
        if (b.isLive(now)) 0 else 1,
    )
}
