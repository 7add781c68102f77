/*
 * Passes a PlaybackProgress record unchanged to the view model's removeFromContinueWatching, typed
 * as a (PlaybackProgress) -> Unit function.
 */
package tv.seldevo.nativeplayer.ui

import tv.seldevo.nativeplayer.SeldeVoViewModel
import tv.seldevo.nativeplayer.model.PlaybackProgress

class RemoveFromContinueWatching(private val viewModel: SeldeVoViewModel) : (PlaybackProgress) -> Unit {
    override fun invoke(progress: PlaybackProgress) = viewModel.removeFromContinueWatching(progress)
}
