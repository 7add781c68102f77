/*
 * Wraps the view model's toggleLiveChannelHidden as a (MediaEntry) -> Unit function value that
 * passes each entry through unchanged.
 */
package tv.seldevo.nativeplayer.ui

import tv.seldevo.nativeplayer.SeldeVoViewModel
import tv.seldevo.nativeplayer.model.MediaEntry

class ToggleLiveChannelHiddenInGuide(private val viewModel: SeldeVoViewModel) : (MediaEntry) -> Unit {
    /**
     * Same as ToggleLiveChannelHiddenInSettings; both forward to toggleLiveChannelHidden.
     */
    override fun invoke(entry: MediaEntry) = viewModel.toggleLiveChannelHidden(entry)
}
