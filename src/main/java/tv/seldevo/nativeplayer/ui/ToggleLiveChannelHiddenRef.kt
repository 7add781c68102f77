/*
 * Exposes vm.toggleLiveChannelHidden as a callback that forwards the media entry unchanged.
 */
package tv.seldevo.nativeplayer.ui

import tv.seldevo.nativeplayer.SeldeVoViewModel
import tv.seldevo.nativeplayer.model.MediaEntry

fun ToggleLiveChannelHiddenRef(vm: SeldeVoViewModel): (MediaEntry) -> Unit = { vm.toggleLiveChannelHidden(it) }
