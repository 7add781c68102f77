/*
 * Adds start time as a tie-breaker, earlier events first.
 */
package tv.seldevo.nativeplayer

import tv.seldevo.nativeplayer.model.SportsEvent

fun Comparator<SportsEvent>.thenByStartEpoch(): Comparator<SportsEvent> = thenBy { it.startEpoch }
