package tv.seldevo.nativeplayer.ui

import tv.seldevo.nativeplayer.SeldeVoViewModel

class BackFromSeriesDetail(private val viewModel: SeldeVoViewModel) : () -> Unit {
    /**
     * Same as BackFromMovieDetail; both forward to one view model method.
     */
    override fun invoke() = viewModel.backFromDetail()
}
