/*
 * Orders categories with a given comparator first and breaks its ties by a provider rank looked up
 * by category id.
 */
package tv.seldevo.nativeplayer

import tv.seldevo.nativeplayer.model.Category

internal class CategoryProviderRankComparator(
    private val previous: Comparator<Category>,
    private val providerRank: Map<String, Int>,
) : Comparator<Category> {
    override fun compare(a: Category, b: Category): Int {
        val previousCompare = previous.compare(a, b)
        if (previousCompare != 0) return previousCompare
        // A missing id counts as Int.MAX_VALUE, so a category ranked 2 precedes an unranked one.
        return compareValues(providerRank[a.id] ?: Int.MAX_VALUE, providerRank[b.id] ?: Int.MAX_VALUE)
    }
}
