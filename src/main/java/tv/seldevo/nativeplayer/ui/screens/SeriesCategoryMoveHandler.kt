/*
 * Function object that forwards a move step for one category to onMoveCategory with its id, always
 * tagged as series content.
 */
package tv.seldevo.nativeplayer.ui.screens

import tv.seldevo.nativeplayer.model.Category
import tv.seldevo.nativeplayer.model.ContentType

internal class SeriesCategoryMoveHandler(
    private val onMoveCategory: (ContentType, String, Int) -> Unit,
    private val category: Category,
) : (Int) -> Unit {
    override fun invoke(delta: Int) {
        onMoveCategory(ContentType.SERIES, category.id, delta)
    }
}
