/*
 * Forwards a content type and category name unchanged to the view model's toggleCategoryHidden, as
 * a two-argument function value.
 */
package tv.seldevo.nativeplayer.ui

import tv.seldevo.nativeplayer.SeldeVoViewModel
import tv.seldevo.nativeplayer.model.ContentType

class ToggleCategoryHidden(private val viewModel: SeldeVoViewModel) : (ContentType, String) -> Unit {
    override fun invoke(contentType: ContentType, categoryName: String) = viewModel.toggleCategoryHidden(contentType, categoryName)
}
