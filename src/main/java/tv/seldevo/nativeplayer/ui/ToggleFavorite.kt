package tv.seldevo.nativeplayer.ui

import tv.seldevo.nativeplayer.SeldeVoViewModel
import tv.seldevo.nativeplayer.model.MediaEntry

// The view model's Boolean result is dropped so this fits a (MediaEntry) -> Unit callback.
class ToggleFavorite(private val viewModel: SeldeVoViewModel) : (MediaEntry) -> Unit {
    /**
     * Block body keeps the return type Unit; an expression body would infer Boolean.
     */
    override fun invoke(entry: MediaEntry) {
        viewModel.toggleFavorite(entry)
    }
}
