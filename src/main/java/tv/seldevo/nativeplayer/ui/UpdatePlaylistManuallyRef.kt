/*
 * Exposes vm.updatePlaylistManually as a no-argument callback bound to the view model.
 */
package tv.seldevo.nativeplayer.ui

import tv.seldevo.nativeplayer.SeldeVoViewModel

fun UpdatePlaylistManuallyRef(vm: SeldeVoViewModel): () -> Unit = { vm.updatePlaylistManually() }
