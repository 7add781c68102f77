/*
 * Exposes vm.navigate as a callback that takes the target AppScreen.
 */
package tv.seldevo.nativeplayer.ui

import tv.seldevo.nativeplayer.AppScreen
import tv.seldevo.nativeplayer.SeldeVoViewModel

fun NavigateRef(vm: SeldeVoViewModel): (AppScreen) -> Unit = { vm.navigate(it) }
