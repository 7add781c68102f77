package tv.seldevo.nativeplayer

import tv.seldevo.nativeplayer.model.SportLeague

private suspend fun SeldeVoViewModel.refreshLeagueSchedule(league: SportLeague) {
    // The label is set first, so it shows during the warm-up.
    setSportsLoadingStage("Loading ${league.label} schedule…")
    warmOfficialSportsLeague(league)
}
