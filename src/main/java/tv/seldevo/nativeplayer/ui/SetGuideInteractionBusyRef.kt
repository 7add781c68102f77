/*
 * Exposes vm.setGuideInteractionBusy as a callback that takes the busy flag.
 */
package tv.seldevo.nativeplayer.ui

import tv.seldevo.nativeplayer.SeldeVoViewModel

fun SetGuideInteractionBusyRef(vm: SeldeVoViewModel): (Boolean) -> Unit = { vm.setGuideInteractionBusy(it) }
