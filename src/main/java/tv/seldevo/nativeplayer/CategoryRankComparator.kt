/*
 * Orders categories by ascending rank keyed on id; an absent id counts as Int.MAX_VALUE and sorts
 * last.
 */
package tv.seldevo.nativeplayer

import tv.seldevo.nativeplayer.model.Category

internal class CategoryRankComparator(private val rank: Map<String, Int>) : Comparator<Category> {
    override fun compare(a: Category, b: Category): Int = compareValues(
        rank[a.id] ?: Int.MAX_VALUE,
        rank[b.id] ?: Int.MAX_VALUE,
    )
}
