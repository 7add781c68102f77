/*
 * Forwards the busy flag, true or false, straight to the view model's setGuideInteractionBusy.
 */
package tv.seldevo.nativeplayer.ui

import tv.seldevo.nativeplayer.SeldeVoViewModel

class SetGuideInteractionBusy(private val viewModel: SeldeVoViewModel) : (Boolean) -> Unit {
    override fun invoke(busy: Boolean) = viewModel.setGuideInteractionBusy(busy)
}
