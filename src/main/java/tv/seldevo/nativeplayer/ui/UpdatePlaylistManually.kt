/*
 * Exposes the view model's updatePlaylistManually as a plain no-argument function value.
 */
package tv.seldevo.nativeplayer.ui

import tv.seldevo.nativeplayer.SeldeVoViewModel

class UpdatePlaylistManually(private val viewModel: SeldeVoViewModel) : () -> Unit {
    override fun invoke() = viewModel.updatePlaylistManually()
}
