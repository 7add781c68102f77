/*
 * Acts as a (MediaEntry) -> Boolean predicate whose answer comes entirely from the view model's
 * isFavorite.
 */
package tv.seldevo.nativeplayer.ui

import tv.seldevo.nativeplayer.SeldeVoViewModel
import tv.seldevo.nativeplayer.model.MediaEntry

class IsFavorite(private val viewModel: SeldeVoViewModel) : (MediaEntry) -> Boolean {
    override fun invoke(entry: MediaEntry): Boolean = viewModel.isFavorite(entry)
}
