/*
 * Rebuilds the cached sports events and league summaries for one pair of revisions and publishes
 * them into view-model state. Events from sportsDerivedDataOnDefault are deduplicated and ordered,
 * and the league summaries are recomputed from them. Results are dropped if either revision moved
 * during the build. The finally block clears sportsDerivedBuildJob, then either completes the load
 * cycle or schedules another rebuild.
 */
package tv.seldevo.nativeplayer

import java.util.concurrent.CancellationException
import tv.seldevo.nativeplayer.model.EpgProgram
import tv.seldevo.nativeplayer.model.MediaEntry
import tv.seldevo.nativeplayer.model.SportLeague
import tv.seldevo.nativeplayer.model.SportsEvent
import tv.seldevo.nativeplayer.model.SportsLeagueSummary

internal suspend fun SeldeVoViewModel.runSportsDerivedRebuild(
    previousEvents: List<SportsEvent>,
    previousSummaries: List<SportsLeagueSummary>,
    revision: Long,
    officialRevision: Long,
    channels: List<MediaEntry>,
    categoryNames: Map<String, String>,
    epgSnapshot: Map<String, List<EpgProgram>>,
    officialSnapshot: List<SportsEvent>,
    sportsChannelIndexSnapshot: Map<String, SportLeague>,
    channelsByLeagueSnapshot: Map<SportLeague, List<MediaEntry>>,
) {
    // The outer try exists for the finally block, which also runs when cancellation is rethrown.
    try {
        // Cancellation propagates; any other failure falls back to the previous results.
        val (aggregatedEvents, _) =
            try {
                sportsDerivedDataOnDefault(
                    channels = channels,
                    categoryNames = categoryNames,
                    epgSnapshot = epgSnapshot,
                    officialSnapshot = officialSnapshot,
                    sportsChannelIndexSnapshot = sportsChannelIndexSnapshot,
                    channelsByLeagueSnapshot = channelsByLeagueSnapshot,
                )
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                // On failure the previous lists are republished instead of being cleared.
                previousEvents to previousSummaries
            }

        // Results built from outdated snapshots are not published.
        if (revision != sportsEpgRevision || officialRevision != sportsOfficialRevision) return

        val nowSeconds = System.currentTimeMillis() / 1000
        // Live events sort first because false orders before true, so a live event starting at
        // 2000 precedes a non-live one at 1000. distinctBy keeps the first event per id.
        val publishedEvents =
            aggregatedEvents
                .distinctBy { it.id }
                .sortedWith(
                    compareBy<SportsEvent> { !it.isLive(nowSeconds) }
                        .thenBy { it.startEpoch }
                        .thenBy { it.title },
                )
        // The build's summary half is ignored, and counts come from the published events.
        val publishedSummaries =
            SportLeague.entries
                .filter { it != SportLeague.ALL }
                .map { league ->
                    val leagueEvents = publishedEvents.filter { it.league == league }
                    val leagueChannels = channelsByLeagueSnapshot[league].orEmpty()
                    SportsLeagueSummary(
                        league = league,
                        channelCount = leagueChannels.size,
                        eventCount = leagueEvents.size,
                        liveCount = leagueEvents.count { it.isLive(nowSeconds) },
                    )
                }.filter { it.channelCount > 0 || it.eventCount > 0 }

        sportsEventsCache = publishedEvents
        sportsSummariesCache = publishedSummaries
        sportsEventsCacheRevision = revision
        sportsSummariesCacheRevision = revision
        // Loading flags change only on the sports screen.
        if (currentScreen == AppScreen.SPORTS) {
            if (publishedEvents.isEmpty() && sportsOfficialScheduleLoading) {
                sportsPreparing = true
                sportsLoadingStage = "Loading today's games and scores\u2026"
            } else {
                sportsPreparing = false
            }
        }
    } finally {
        sportsDerivedBuildJob = null
        // Completion needs the cache to match the current EPG revision and this run's official
        // revision to still be current. Otherwise, for example after the stale-snapshot return,
        // another rebuild is scheduled.
        if (sportsEventsCacheRevision == sportsEpgRevision &&
            officialRevision == sportsOfficialRevision
        ) {
            maybeCompleteSportsLoadCycle()
        } else {
            scheduleSportsDerivedRebuild()
        }
    }
}
