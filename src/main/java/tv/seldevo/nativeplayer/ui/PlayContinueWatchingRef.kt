/*
 * Exposes vm.playContinueWatching as a callback that forwards a PlaybackProgress record unchanged.
 */
package tv.seldevo.nativeplayer.ui

import tv.seldevo.nativeplayer.SeldeVoViewModel
import tv.seldevo.nativeplayer.model.PlaybackProgress

fun PlayContinueWatchingRef(vm: SeldeVoViewModel): (PlaybackProgress) -> Unit = { vm.playContinueWatching(it) }
