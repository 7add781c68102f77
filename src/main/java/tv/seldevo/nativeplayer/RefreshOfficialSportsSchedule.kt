package tv.seldevo.nativeplayer

import kotlinx.coroutines.delay

/** Loads today's official schedule first, then tomorrow's once no playback screen is showing. */
private suspend fun SeldeVoViewModel.refreshOfficialSportsSchedule() {
    // Runs from the finally block, so the loading flag clears even when the coroutine is cancelled
    // during the wait below.
    fun finish() {
        sportsOfficialScheduleLoading = false
        if (currentScreen == AppScreen.SPORTS && sportsEventsCache.isEmpty()) {
            sportsLoadingStage = "Matching your provider feeds…"
            scheduleSportsDerivedRebuild()
        }
        maybeCompleteSportsLoadCycle()
    }

    try {
        // A failed fetch counts as no results and leaves the schedule unchanged.
        val today = runCatching { sportsScheduleRepository.today() }.getOrElse { emptyList() }
        if (today.isNotEmpty()) {
            val returnedLeagues = today.map { it.league }.toSet()
            val (dayStart, _) = localDayBoundsEpoch()
            val windowEnd = localSportsWindowEndEpoch()
            // Keep cached rows only for leagues without fresh results that still
            // overlap the span from the start of the local day to the sports window end.
            val preserved = officialSportsSchedule.filter { event ->
                event.league !in returnedLeagues && event.endEpoch > dayStart && event.startEpoch < windowEnd
            }
            val updated = (preserved + today).distinctBy { it.id }.sortedBy { it.startEpoch }
            // The revision bumps only on a real change, so identical results trigger nothing.
            if (updated != officialSportsSchedule) {
                officialSportsSchedule = updated
                sportsOfficialRevision++
            }
            if (currentScreen == AppScreen.SPORTS) {
                sportsLoadingStage = "Building Game Center…"
            }
            scheduleSportsDerivedRebuild()
        }

        // Hold the tomorrow fetch while a playback screen is open.
        while (currentScreen in setOf(AppScreen.PLAYER, AppScreen.MULTIVIEW)) {
            delay(750L)
        }

        val tomorrow = runCatching { sportsScheduleRepository.tomorrow() }.getOrElse { emptyList() }
        if (tomorrow.isNotEmpty()) {
            // distinctBy keeps the first occurrence, so on a shared id the existing row wins over
            // tomorrow's.
            val updated = (officialSportsSchedule + tomorrow)
                .distinctBy { it.id }
                .sortedBy { it.startEpoch }
            if (updated != officialSportsSchedule) {
                officialSportsSchedule = updated
                sportsOfficialRevision++
            }
            scheduleSportsDerivedRebuild()
        }
        // Stored in seconds, and only after both fetches finish without throwing.
        sportsOfficialScheduleLastFetchEpoch = System.currentTimeMillis() / 1000L
    } finally {
        finish()
    }
}
