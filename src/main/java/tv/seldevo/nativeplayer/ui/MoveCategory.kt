/*
 * Forwards a content type, category name and signed delta to the view model's moveCategory without
 * checking or clamping them.
 */
package tv.seldevo.nativeplayer.ui

import tv.seldevo.nativeplayer.SeldeVoViewModel
import tv.seldevo.nativeplayer.model.ContentType

class MoveCategory(private val viewModel: SeldeVoViewModel) : (ContentType, String, Int) -> Unit {
    override fun invoke(contentType: ContentType, categoryName: String, delta: Int) = viewModel.moveCategory(contentType, categoryName, delta)
}
