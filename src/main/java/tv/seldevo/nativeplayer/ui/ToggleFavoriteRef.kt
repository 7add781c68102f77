/*
 * Exposes vm.toggleFavorite as a callback that forwards the media entry.
 */
package tv.seldevo.nativeplayer.ui

import tv.seldevo.nativeplayer.SeldeVoViewModel
import tv.seldevo.nativeplayer.model.MediaEntry

fun ToggleFavoriteRef(vm: SeldeVoViewModel): (MediaEntry) -> Unit = { vm.toggleFavorite(it) }
