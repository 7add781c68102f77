/*
 * Breaks remaining ties by title compared in lowercase, so "apple" sorts before "Ball" although
 * uppercase letters precede lowercase ones.
 */
package tv.seldevo.nativeplayer

import tv.seldevo.nativeplayer.model.SportsEvent

internal class SportsTitleComparator(private val previous: Comparator<SportsEvent>) : Comparator<SportsEvent> {
    override fun compare(a: SportsEvent, b: SportsEvent): Int {
        val previousCompare = previous.compare(a, b)
        if (previousCompare != 0) return previousCompare
        return compareValues(a.title.lowercase(), b.title.lowercase())
    }
}
