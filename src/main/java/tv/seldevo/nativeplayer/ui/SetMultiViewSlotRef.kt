/*
 * Exposes vm.setMultiViewSlot as a two-argument callback and passes a null entry through for the
 * given slot.
 */
package tv.seldevo.nativeplayer.ui

import tv.seldevo.nativeplayer.SeldeVoViewModel
import tv.seldevo.nativeplayer.model.MediaEntry

fun SetMultiViewSlotRef(vm: SeldeVoViewModel): (Int, MediaEntry?) -> Unit = { slot, entry -> vm.setMultiViewSlot(slot, entry) }
