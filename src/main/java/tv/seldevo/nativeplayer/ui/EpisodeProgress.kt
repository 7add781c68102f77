/*
 * Returns the view model's episodeProgress for an episode, passing its nullable PlaybackProgress
 * result straight back to the caller.
 */
package tv.seldevo.nativeplayer.ui

import tv.seldevo.nativeplayer.SeldeVoViewModel
import tv.seldevo.nativeplayer.model.Episode
import tv.seldevo.nativeplayer.model.PlaybackProgress

class EpisodeProgress(private val viewModel: SeldeVoViewModel) : (Episode) -> PlaybackProgress? {
    override fun invoke(episode: Episode): PlaybackProgress? = viewModel.episodeProgress(episode)
}
