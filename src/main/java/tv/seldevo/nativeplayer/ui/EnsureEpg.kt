/*
 * Forwards each MediaEntry unchanged to the view model's ensureEpg, typed as a (MediaEntry) ->
 * Unit function.
 */
package tv.seldevo.nativeplayer.ui

import tv.seldevo.nativeplayer.SeldeVoViewModel
import tv.seldevo.nativeplayer.model.MediaEntry

class EnsureEpg(private val viewModel: SeldeVoViewModel) : (MediaEntry) -> Unit {
    override fun invoke(entry: MediaEntry) = viewModel.ensureEpg(entry)
}
