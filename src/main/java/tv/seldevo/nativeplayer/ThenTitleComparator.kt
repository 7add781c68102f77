/*
 * Extends another event comparator, using title order only to break the ties it reports.
 */
package tv.seldevo.nativeplayer

import java.util.Locale

import kotlin.comparisons.compareValues

import tv.seldevo.nativeplayer.model.SportsEvent

private class ThenTitleComparator(
    private val previous: Comparator<SportsEvent>,
) : Comparator<SportsEvent> {
    override fun compare(a: SportsEvent, b: SportsEvent): Int {
        val primary = previous.compare(a, b)
        // Lowercasing with the root locale puts "apple" before "Banana", an order a plain
        // comparison would reverse.
        return if (primary != 0) primary else compareValues(a.title.lowercase(Locale.ROOT), b.title.lowercase(Locale.ROOT))
    }
}
