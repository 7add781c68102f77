/*
 * Turns the three-argument move callback into a one-argument function for a single movie category.
 * It fixes the content type to MOVIE and supplies that category's id.
 */
package tv.seldevo.nativeplayer.ui.screens

import tv.seldevo.nativeplayer.model.Category
import tv.seldevo.nativeplayer.model.ContentType

internal class MovieCategoryMoveHandler(
    private val onMoveCategory: (ContentType, String, Int) -> Unit,
    private val category: Category,
) : (Int) -> Unit {
    override fun invoke(delta: Int) {
        // delta is forwarded unchanged, with no clamping or sign check here.
        onMoveCategory(ContentType.MOVIE, category.id, delta)
    }
}
