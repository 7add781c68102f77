/*
 * Adds a tie-breaker on lowercased title, ignoring letter case.
 */
package tv.seldevo.nativeplayer

import tv.seldevo.nativeplayer.model.SportsEvent

fun Comparator<SportsEvent>.thenByTitle(): Comparator<SportsEvent> = thenBy { it.title.lowercase() }
