/*
 * Sets a loading message naming the league, then hands off to warmOfficialSportsLeague.
 */
package tv.seldevo.nativeplayer

import tv.seldevo.nativeplayer.model.SportLeague

internal suspend fun SeldeVoViewModel.loadSportsLeague(league: SportLeague) {
    sportsLoadingStage = "Loading ${league.label} schedule…"
    warmOfficialSportsLeague(league)
}
