package tv.seldevo.nativeplayer

import kotlinx.coroutines.delay

/**
 * Refreshes the scores of live games once a minute while the Sports screen is showing.
 */
internal suspend fun trackSportsLiveScores(model: SeldeVoViewModel) {
    while (model.currentScreen == AppScreen.SPORTS) {
        model.refreshLiveSportsScoresOnce()
        delay(60_000L)
    }
}
