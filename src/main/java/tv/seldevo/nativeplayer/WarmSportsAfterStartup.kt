package tv.seldevo.nativeplayer

/**
 * Loads the official schedule league by league, in warm-up order, while Home shows which league
 * is loading; the Game Center counts as ready once every league was tried.
 */
internal suspend fun warmSportsAfterStartup(model: SeldeVoViewModel) {
    model.sportsBackgroundLoading = true
    try {
        for (league in model.sportsWarmupOrder()) {
            model.sportsBackgroundCategory = league.label
            model.warmOfficialSportsLeague(league)
        }
        model.sportsBackgroundReady = true
    } finally {
        model.sportsBackgroundLoading = false
        model.sportsBackgroundCategory = ""
    }
}
