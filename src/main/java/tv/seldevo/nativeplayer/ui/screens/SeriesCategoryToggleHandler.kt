/*
 * Zero-argument callback that passes this category's id to onToggleCategoryHidden, always tagged
 * as series content.
 */
package tv.seldevo.nativeplayer.ui.screens

import tv.seldevo.nativeplayer.model.Category
import tv.seldevo.nativeplayer.model.ContentType

internal class SeriesCategoryToggleHandler(
    private val onToggleCategoryHidden: (ContentType, String) -> Unit,
    private val category: Category,
) : () -> Unit {
    override fun invoke() {
        onToggleCategoryHidden(ContentType.SERIES, category.id)
    }
}
