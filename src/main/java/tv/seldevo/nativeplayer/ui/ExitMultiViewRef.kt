/*
 * Exposes vm.exitMultiView as a no-argument callback bound to the given view model.
 */
package tv.seldevo.nativeplayer.ui

import tv.seldevo.nativeplayer.SeldeVoViewModel

fun ExitMultiViewRef(vm: SeldeVoViewModel): () -> Unit = { vm.exitMultiView() }
