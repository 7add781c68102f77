/*
 * Exposes the view model's openLastChannelInGuide as a plain no-argument function value.
 */
package tv.seldevo.nativeplayer.ui

import tv.seldevo.nativeplayer.SeldeVoViewModel

class OpenLastChannelInGuide(private val viewModel: SeldeVoViewModel) : () -> Unit {
    override fun invoke() = viewModel.openLastChannelInGuide()
}
