package tv.seldevo.nativeplayer.ui

import tv.seldevo.nativeplayer.SeldeVoViewModel
import tv.seldevo.nativeplayer.model.AppSettings

class UpdateSettingsSecond(private val viewModel: SeldeVoViewModel) : (AppSettings) -> Unit {
    /**
     * Same as UpdateSettingsFirst; both forward settings unchanged to updateSettings.
     */
    override fun invoke(settings: AppSettings) = viewModel.updateSettings(settings)
}
