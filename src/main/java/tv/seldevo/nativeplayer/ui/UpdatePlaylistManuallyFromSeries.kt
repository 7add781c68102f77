/*
 * Exposes vm.updatePlaylistManually as a no-argument callback, which is the same call that
 * UpdatePlaylistManuallyRef makes.
 */
package tv.seldevo.nativeplayer.ui

import tv.seldevo.nativeplayer.SeldeVoViewModel

fun UpdatePlaylistManuallyFromSeries(vm: SeldeVoViewModel): () -> Unit = { vm.updatePlaylistManually() }
