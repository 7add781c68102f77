/*
 * Exposes vm.ensureEpg as a callback that forwards each media entry unchanged.
 */
package tv.seldevo.nativeplayer.ui

import tv.seldevo.nativeplayer.SeldeVoViewModel
import tv.seldevo.nativeplayer.model.MediaEntry

fun EnsureEpgRef(vm: SeldeVoViewModel): (MediaEntry) -> Unit = { vm.ensureEpg(it) }
