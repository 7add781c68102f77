/*
 * Passes each Episode unchanged to the view model's playEpisode, typed as an (Episode) -> Unit
 * function.
 */
package tv.seldevo.nativeplayer.ui

import tv.seldevo.nativeplayer.SeldeVoViewModel
import tv.seldevo.nativeplayer.model.Episode

class PlayEpisode(private val viewModel: SeldeVoViewModel) : (Episode) -> Unit {
    override fun invoke(episode: Episode) = viewModel.playEpisode(episode)
}
