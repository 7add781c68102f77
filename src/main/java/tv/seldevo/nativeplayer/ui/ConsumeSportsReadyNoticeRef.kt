/*
 * Exposes vm.consumeSportsReadyNotice as a callback that forwards its Long argument.
 */
package tv.seldevo.nativeplayer.ui

import tv.seldevo.nativeplayer.SeldeVoViewModel

fun ConsumeSportsReadyNoticeRef(vm: SeldeVoViewModel): (Long) -> Unit = { vm.consumeSportsReadyNotice(it) }
