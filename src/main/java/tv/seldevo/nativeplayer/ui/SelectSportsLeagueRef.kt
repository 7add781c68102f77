/*
 * Exposes vm.selectSportsLeague as a callback that forwards the chosen SportLeague.
 */
package tv.seldevo.nativeplayer.ui

import tv.seldevo.nativeplayer.SeldeVoViewModel
import tv.seldevo.nativeplayer.model.SportLeague

fun SelectSportsLeagueRef(vm: SeldeVoViewModel): (SportLeague) -> Unit = { vm.selectSportsLeague(it) }
