/*
 * Exposes vm.isFavorite as a predicate over media entries and returns its result directly.
 */
package tv.seldevo.nativeplayer.ui

import tv.seldevo.nativeplayer.SeldeVoViewModel
import tv.seldevo.nativeplayer.model.MediaEntry

fun IsFavoriteRef(vm: SeldeVoViewModel): (MediaEntry) -> Boolean = { vm.isFavorite(it) }
