package tv.seldevo.nativeplayer.ui

import tv.seldevo.nativeplayer.SeldeVoViewModel

class BackFromDetailSecond(private val viewModel: SeldeVoViewModel) : () -> Unit {
    /**
     * Same as BackFromDetailFirst; both forward to one view model method.
     */
    override fun invoke() = viewModel.backFromDetail()
}
