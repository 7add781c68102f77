package tv.seldevo.nativeplayer

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import tv.seldevo.nativeplayer.data.SportsScheduleRepository
import tv.seldevo.nativeplayer.model.MediaEntry
import tv.seldevo.nativeplayer.model.SportLeague
import tv.seldevo.nativeplayer.model.SportsEvent
import tv.seldevo.nativeplayer.model.SportsLeagueSummary

class SeldeVoViewModel(application: Application) : AndroidViewModel(application) {

    private var sportsOfficialScheduleLastFetchEpoch = 0L
    private var sportsOfficialScheduleLoading = false
    private val sportsScheduleRepository = SportsScheduleRepository()
    private var sportsChannelsByLeague: Map<SportLeague, List<MediaEntry>> = emptyMap()

    suspend fun refreshLiveSportsScoresOnce() {
        val now = System.currentTimeMillis() / 1000L
        // Leagues with a game that is live or started within the last 20 minutes.
        val activeLeagues = sportsEventsCache.asSequence()
            .filter { event ->
                sportsScheduleRepository.supports(event.league) &&
                    !event.completed &&
                    (event.isLive(now) || now in event.startEpoch..(event.startEpoch + 20 * 60L))
            }
            .map { it.league }
            .distinct()
            .toList()
        if (activeLeagues.isEmpty()) return

        val freshById = coroutineScope {
            activeLeagues.map { league ->
                async {
                    // Each league's fetch is wrapped on its own, so one failing league becomes an
                    // empty list instead of failing the whole coroutineScope and cancelling the
                    // other fetches.
                    runCatching { sportsScheduleRepository.fetchEvents(listOf(league)) }
                        .getOrDefault(emptyList())
                }
            }.awaitAll().flatten()
        }.associateBy { it.id }
        if (freshById.isEmpty()) return

        var changed = false
        val patched = sportsEventsCache.map { event ->
            val fresh = freshById[event.id] ?: return@map event
            // Blank logos, network and venue in the fresh data keep the cached values, but scores,
            // ranks, status and completed are always taken from the fresh event.
            val updated = event.copy(
                awayLogo = fresh.awayLogo.ifBlank { event.awayLogo },
                homeLogo = fresh.homeLogo.ifBlank { event.homeLogo },
                awayScore = fresh.awayScore,
                homeScore = fresh.homeScore,
                awayRank = fresh.awayRank,
                homeRank = fresh.homeRank,
                status = fresh.status,
                network = fresh.network.ifBlank { event.network },
                venue = fresh.venue.ifBlank { event.venue },
                completed = fresh.completed,
            )
            // Relies on copy equality, so unchanged events skip reassigning every cache below.
            if (updated != event) changed = true
            updated
        }
        if (!changed) return

        sportsEventsCache = patched
        // The official schedule is patched with the same rules but is only touched when the events
        // cache changed.
        officialSportsSchedule = officialSportsSchedule.map { event ->
            val fresh = freshById[event.id] ?: return@map event
            event.copy(
                awayLogo = fresh.awayLogo.ifBlank { event.awayLogo },
                homeLogo = fresh.homeLogo.ifBlank { event.homeLogo },
                awayScore = fresh.awayScore,
                homeScore = fresh.homeScore,
                awayRank = fresh.awayRank,
                homeRank = fresh.homeRank,
                status = fresh.status,
                network = fresh.network.ifBlank { event.network },
                venue = fresh.venue.ifBlank { event.venue },
                completed = fresh.completed,
            )
        }
        // Counts are rebuilt from the patched cache with the same now, so liveCount matches the
        // scores just written.
        sportsSummariesCache = sportsSummariesCache.map { summary ->
            val leagueEvents = sportsEventsCache.filter { it.league == summary.league }
            summary.copy(
                eventCount = leagueEvents.size,
                liveCount = leagueEvents.count { it.isLive(now) },
            )
        }
    }

    private fun refreshOfficialSportsSchedule(force: Boolean = false) {
        val now = System.currentTimeMillis() / 1000L
        if (sportsOfficialScheduleLoading) return
        // Reuse a schedule younger than 300 s, for example fetched at 1000 and now 1250.
        if (!force &&
            officialSportsSchedule.isNotEmpty() &&
            now - sportsOfficialScheduleLastFetchEpoch < 5 * 60L
        ) {
            if (sportsEventsCache.isEmpty()) scheduleSportsDerivedRebuild()
            return
        }

        beginSportsLoadCycle()
        // Cleared after the launch finishes on both success and failure, so only one fetch runs at
        // a time.
        sportsOfficialScheduleLoading = true
        if (currentScreen == AppScreen.SPORTS && sportsEventsCache.isEmpty()) {
            sportsPreparing = true
            sportsLoadingStage = "Loading today's games and scores…"
        }

        viewModelScope.launch {
            runCatching {
                sportsScheduleRepository.fetchEvents(SportLeague.entries)
                    .sortedWith(compareBy<SportsEvent> { it.startEpoch }.thenBy { it.league.shortName }.thenBy { it.title })
            }.onSuccess { events ->
                officialSportsSchedule = events
                officialSportsScheduleErrors = emptyMap()
                // Stamped at completion, so a slow fetch still gets a full 5-minute reuse window.
                sportsOfficialScheduleLastFetchEpoch = System.currentTimeMillis() / 1000L
            }.onFailure { error ->
                officialSportsScheduleErrors = mapOf("sports" to friendlyError(error, "Could not load sports schedule"))
            }
            sportsOfficialScheduleLoading = false
            scheduleSportsDerivedRebuild()
        }
    }

    fun mergeOfficialSportsSchedule(
        providerEvents: List<SportsEvent>,
        officialEvents: List<SportsEvent>,
        channelsByLeague: Map<SportLeague, List<MediaEntry>> = sportsChannelsByLeague,
    ): List<SportsEvent> {
        if (officialEvents.isEmpty()) return providerEvents
        // Shared across all official events, so a provider event is attached to at most one, and
        // earlier official events in the list claim it first.
        val usedProviderIds = linkedSetOf<String>()
        val providerByLeague = providerEvents.groupBy { it.league }
        // Candidates must be in the same league, start within 3 hours (10800 s) and score at least
        // 12, and at most the best 4 are kept.
        val merged = officialEvents.map { official ->
            val candidates = providerByLeague[official.league].orEmpty().asSequence()
                .filter { it.id !in usedProviderIds }
                .filter { kotlin.math.abs(it.startEpoch - official.startEpoch) <= 3 * 60 * 60L }
                .map { it to sportsEventMatchScore(it, official) }
                .filter { it.second >= 12 }
                .sortedByDescending { it.second }
                .take(4)
                .map { it.first }
                .toList()
            candidates.forEach { usedProviderIds += it.id }
            // Keyed by feed id, so duplicate feeds collapse while keeping first-seen order, and a
            // channel with the same id replaces the provider feed's value.
            val feedById = linkedMapOf<String, MediaEntry>()
            candidates.flatMap { it.feeds }.forEach { feed -> feedById[feed.id] = feed }
            channelsByLeague[official.league].orEmpty().asSequence()
                .map { channel -> channel to sportsChannelMatchScore(channel, official) }
                .filter { it.second >= 8 }
                .sortedByDescending { it.second }
                .take(8)
                .forEach { (channel, _) -> feedById[channel.id] = channel }
            official.copy(
                feeds = feedById.values.toList(),
                description = candidates.firstOrNull { it.description.isNotBlank() }?.description.orEmpty().ifBlank { official.description },
            )
        }
        val leaguesWithOfficialSchedule = officialEvents.map { it.league }.toSet()
        // Leftover provider events survive only for leagues with no official events, so unmatched
        // games in covered leagues are dropped.
        val unmatchedProviderOnlyLeagues = providerEvents.filter {
            it.id !in usedProviderIds && it.league !in leaguesWithOfficialSchedule
        }
        return merged + unmatchedProviderOnlyLeagues
    }

    private fun sportsEventMatchScore(provider: SportsEvent, official: SportsEvent): Int {
        if (provider.league != official.league) return -1
        if (official.awayTeam.isBlank() || official.homeTeam.isBlank()) return -1
        val withinRange = kotlin.math.abs(provider.startEpoch - official.startEpoch) <= 3 * 60 * 60L
        if (!withinRange) return -1
        val providerText = normalizeSportsMatchText("${provider.title} ${provider.description}")
        val awayScore = sportsTeamMatchScore(providerText, official.awayTeam, official.awayAliases)
        val homeScore = sportsTeamMatchScore(providerText, official.homeTeam, official.homeAliases)
        // Both teams must match, so one shared team name cannot pair different games.
        if (awayScore <= 0 || homeScore <= 0) return -1
        // Whole minutes apart, for example 20 gives +2, 45 gives 0 and 150 gives -2.
        val sameTiming = kotlin.math.abs(provider.startEpoch - official.startEpoch) / 60L
        val timingScore = when {
            sameTiming <= 15L -> 4
            sameTiming <= 30L -> 2
            sameTiming >= 120L -> -2
            else -> 0
        }
        return awayScore + homeScore + timingScore
    }

}
