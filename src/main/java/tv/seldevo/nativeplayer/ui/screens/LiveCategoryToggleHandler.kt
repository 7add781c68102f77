/*
 * Turns the hide toggle callback into a no-argument function for a single live category. Each call
 * passes ContentType.LIVE and that category's id.
 */
package tv.seldevo.nativeplayer.ui.screens

import tv.seldevo.nativeplayer.model.Category
import tv.seldevo.nativeplayer.model.ContentType

internal class LiveCategoryToggleHandler(
    private val onToggleCategoryHidden: (ContentType, String) -> Unit,
    private val category: Category,
) : () -> Unit {
    override fun invoke() {
        onToggleCategoryHidden(ContentType.LIVE, category.id)
    }
}
