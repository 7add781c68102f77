/*
 * Passes each MediaEntry unchanged to the view model's selectChannel, typed as a (MediaEntry) ->
 * Unit function.
 */
package tv.seldevo.nativeplayer.ui

import tv.seldevo.nativeplayer.SeldeVoViewModel
import tv.seldevo.nativeplayer.model.MediaEntry

class SelectChannel(private val viewModel: SeldeVoViewModel) : (MediaEntry) -> Unit {
    override fun invoke(entry: MediaEntry) = viewModel.selectChannel(entry)
}
