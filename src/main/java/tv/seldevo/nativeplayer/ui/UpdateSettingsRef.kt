/*
 * Exposes vm.updateSettings as a callback that forwards a whole AppSettings value.
 */
package tv.seldevo.nativeplayer.ui

import tv.seldevo.nativeplayer.SeldeVoViewModel
import tv.seldevo.nativeplayer.model.AppSettings

fun UpdateSettingsRef(vm: SeldeVoViewModel): (AppSettings) -> Unit = { vm.updateSettings(it) }
