/*
 * Passes each query string unchanged to the view model's updateSearchQuery, as a (String) -> Unit
 * function.
 */
package tv.seldevo.nativeplayer.ui

import tv.seldevo.nativeplayer.SeldeVoViewModel

class UpdateSearchQuery(private val viewModel: SeldeVoViewModel) : (String) -> Unit {
    override fun invoke(query: String) = viewModel.updateSearchQuery(query)
}
