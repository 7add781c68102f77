/*
 * Exposes the view model's backFromDetail as a plain no-argument function value.
 */
package tv.seldevo.nativeplayer.ui

import tv.seldevo.nativeplayer.SeldeVoViewModel

class BackFromMovieDetail(private val viewModel: SeldeVoViewModel) : () -> Unit {
    override fun invoke() = viewModel.backFromDetail()
}
