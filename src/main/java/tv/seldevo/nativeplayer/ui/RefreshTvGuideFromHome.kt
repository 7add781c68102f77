/*
 * Passes onDone to refreshTvGuideFromHome; the view model alone decides when it runs and with what
 * Boolean.
 */
package tv.seldevo.nativeplayer.ui

import tv.seldevo.nativeplayer.SeldeVoViewModel

class RefreshTvGuideFromHome(private val viewModel: SeldeVoViewModel) : ((Boolean) -> Unit) -> Unit {
    override fun invoke(onDone: (Boolean) -> Unit) = viewModel.refreshTvGuideFromHome(onDone)
}
