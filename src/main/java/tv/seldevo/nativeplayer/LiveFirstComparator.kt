package tv.seldevo.nativeplayer

import tv.seldevo.nativeplayer.model.SportsEvent

/**
 * Live events sort before all others; ties fall to chained comparators.
 */
fun liveFirstComparator(now: Long): Comparator<SportsEvent> =
    compareBy { if (it.isLive(now)) 0 else 1 }
