/*
 * Exposes vm.selectChannel as a callback that forwards the chosen media entry.
 */
package tv.seldevo.nativeplayer.ui

import tv.seldevo.nativeplayer.SeldeVoViewModel
import tv.seldevo.nativeplayer.model.MediaEntry

fun SelectChannelRef(vm: SeldeVoViewModel): (MediaEntry) -> Unit = { vm.selectChannel(it) }
