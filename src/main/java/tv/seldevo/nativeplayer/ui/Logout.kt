/*
 * Exposes the view model's logout as a plain no-argument function value.
 */
package tv.seldevo.nativeplayer.ui

import tv.seldevo.nativeplayer.SeldeVoViewModel

class Logout(private val viewModel: SeldeVoViewModel) : () -> Unit {
    override fun invoke() = viewModel.logout()
}
