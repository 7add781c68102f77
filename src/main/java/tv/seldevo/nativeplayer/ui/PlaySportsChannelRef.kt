/*
 * Exposes vm.playSportsChannel as a callback that forwards the chosen media entry.
 */
package tv.seldevo.nativeplayer.ui

import tv.seldevo.nativeplayer.SeldeVoViewModel
import tv.seldevo.nativeplayer.model.MediaEntry

fun PlaySportsChannelRef(vm: SeldeVoViewModel): (MediaEntry) -> Unit = { vm.playSportsChannel(it) }
