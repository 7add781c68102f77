package tv.seldevo.nativeplayer.ui

import tv.seldevo.nativeplayer.SeldeVoViewModel
import tv.seldevo.nativeplayer.model.AppSettings

class UpdateSettingsFromGuide(private val viewModel: SeldeVoViewModel) : (AppSettings) -> Unit {
    /**
     * Same as UpdateSettingsFromSettingsScreen; both forward settings unchanged to updateSettings.
     */
    override fun invoke(settings: AppSettings) = viewModel.updateSettings(settings)
}
