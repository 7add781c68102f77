package tv.seldevo.nativeplayer

import android.app.Application
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import tv.seldevo.nativeplayer.data.SportsScheduleRepository
import tv.seldevo.nativeplayer.model.ContentType
import tv.seldevo.nativeplayer.model.EpgProgram
import tv.seldevo.nativeplayer.model.MediaEntry
import tv.seldevo.nativeplayer.model.SportLeague
import tv.seldevo.nativeplayer.model.SportsEvent

class SeldeVoViewModel(application: Application) : AndroidViewModel(application) {
    private var sportsDerivedBuildJob: Job? = null
    private var sportsEpgRevision = 0L
    private var sportsOfficialRevision = 0L
    private val sportsScheduleRepository = SportsScheduleRepository()
    private var sportsEventsCacheRevision = 0L
    private var sportsChannelIndex: Map<String, SportLeague> = emptyMap()
    private var sportsChannelsByLeague: Map<SportLeague, List<MediaEntry>> = emptyMap()
    private var allSportsChannels: List<MediaEntry> = emptyList()
    private val catalogCache = mutableMapOf<Pair<ContentType, String?>, List<MediaEntry>>()
    private val favoritesCategoryId: String
    private val epgByChannel: SnapshotStateMap<String, List<EpgProgram>> = mutableStateMapOf()
    private var multiViewReturnScreen: AppScreen

    private fun sportsChannelMatchScore(channel: MediaEntry, official: SportsEvent): Int {
        val name = normalizeSportsMatchText(channel.name)
        if (name.isBlank()) return -1

        val awayScore = sportsTeamMatchScore(name, official.awayTeam, official.awayAliases)
        val homeScore = sportsTeamMatchScore(name, official.homeTeam, official.homeAliases)

        // Both teams matched: 6+6+4 = 16 at least, which always outranks the single-team maximum
        // of 10.
        if (awayScore >= 6 && homeScore >= 6) return awayScore + homeScore + 4

        val bestSingleScore = maxOf(awayScore, homeScore)
        val normalizedAliases = buildList {
            addAll(official.awayAliases)
            addAll(official.homeAliases)
            add(official.awayTeam)
            add(official.homeTeam)
        }.map(::normalizeSportsMatchText)
            .filter { it.isNotBlank() }

        // Matches names like "lakers", "lakers tv" or "lakers channel" once normalized.
        val exactTeamCard = normalizedAliases.any { alias ->
            name == alias || name == "$alias tv" || name == "$alias channel"
        }

        // Accept one-team cards only when the provider channel itself names the team.
        val haystack = " $name "
        val aliasCard = bestSingleScore >= 6 && normalizedAliases.any { alias ->
            alias.length >= 2 && haystack.contains(" $alias ")
        }
        // With && binding tighter than ||, this rejects when neither card test holds or when no
        // team reaches 6, so any accepted single-team channel scores between 8 and 10.
        if (!exactTeamCard && !aliasCard || bestSingleScore < 6) return -1
        return maxOf(8, bestSingleScore)
    }

    /**
     * Returns 0 for blank input; otherwise the best score over the team name and its aliases: 10
     * exact, 8 multi-word whole match, 6 one-word whole match, 5 substring.
     */
    private fun sportsTeamMatchScore(name: String, team: String, aliases: List<String>): Int {
        if (name.isBlank() || team.isBlank()) return 0
        val candidates = (listOf(team) + aliases).map(::normalizeSportsMatchText).filter { it.isNotBlank() }.distinct()
        var best = 0
        // Padding with spaces lets " alias " match at the start or end of the name as a whole
        // word.
        val haystack = " $name "
        candidates.forEach { normalized ->
            val words = normalized.split(' ').filter { it.isNotBlank() }
            val containsWholeAlias = haystack.contains(" $normalized ")
            val teamNameScore = when {
                name == normalized -> 10
                words.size >= 2 && containsWholeAlias -> 8
                // Short team names such as "Jazz" or "Mets" are useful only as
                // full-word matches.
                words.size == 1 && normalized.length >= 2 && containsWholeAlias -> 6
                // A loose substring hit scores only 5, which never clears the threshold of 6 used
                // by sportsChannelMatchScore.
                normalized.length >= 5 && name.contains(normalized) -> 5
                else -> 0
            }
            if (teamNameScore > best) best = teamNameScore
        }
        return best
    }

    /**
     * For example "A&M Aggies!" becomes "a and m aggies"; any character outside a-z and 0-9 turns
     * into a single space.
     */
    private fun normalizeSportsMatchText(value: String): String {
        return value.lowercase()
            .replace("&", " and ")
            .replace(Regex("[^a-z0-9]+"), " ")
            .replace(Regex("\\s+"), " ")
            .trim()
    }

    fun selectSportsLeague(league: SportLeague) {
        setSelectedSportsLeague(league)
        if (league != SportLeague.ALL) {
            refreshSports(league = league)
            // The official schedule is fetched only once per supported league, while none of its
            // events are loaded.
            if (sportsScheduleRepository.supports(league) && officialSportsSchedule.none { it.league == league }) {
                viewModelScope.launch {
                    loadSportsLeague(league)
                }
            }
        }
    }

    fun exitMultiView() {
        setCurrentScreen(multiViewReturnScreen)
    }

    fun setMultiViewSlot(index: Int, channel: MediaEntry?) {
        // Only four slots exist; out-of-range indexes and non-live channels are ignored, and null
        // clears a slot.
        if (index !in 0 until 4) return
        if (channel != null && channel.type != ContentType.LIVE) return
        // This assumes multiViewSlots already holds four entries.
        val slots = multiViewSlots.toMutableList<MediaEntry?>()
        slots[index] = channel
        setMultiViewSlots(slots)
    }

    fun allVisibleLiveChannels(): List<MediaEntry> {
        contentVisibilityRevision
        // When the full live list is empty, this falls back to the uncategorised live catalog
        // cache.
        val source = if (allLiveChannels.isNotEmpty()) allLiveChannels else catalogCache[ContentType.LIVE to null].orEmpty()
        return source.filter(::isVisibleContent).distinctBy { it.id }
    }

    fun liveChannelsForCategory(categoryId: String?): List<MediaEntry> {
        contentVisibilityRevision
        // Favorites are served by their own list, not by category filtering.
        if (categoryId == favoritesCategoryId) return favoriteLiveChannels()
        val base = allVisibleLiveChannels()
        if (categoryId.isNullOrBlank()) return base
        return base.filter { it.categoryId == categoryId }
    }

    fun sportsCandidateChannels(league: SportLeague = SportLeague.ALL): List<MediaEntry> {
        contentVisibilityRevision
        // The index is built lazily, only once live channels exist.
        if (sportsChannelIndex.isEmpty() && (allLiveChannels.isNotEmpty() || catalogs[ContentType.LIVE].orEmpty().isNotEmpty())) {
            rebuildSportsChannelIndex()
        }
        val source = if (league == SportLeague.ALL) allSportsChannels else sportsChannelsByLeague[league].orEmpty()
        return source.filter(::isVisibleContent)
    }

    fun sportsEvents(league: SportLeague = selectedSportsLeague): List<SportsEvent> {
        val allEvents = allSportsEventsCached()
        if (league == SportLeague.ALL) return allEvents
        return allEvents.filter { it.league == league }
    }

    private fun allSportsEventsCached(): List<SportsEvent> {
        // A stale cache is still returned right away, so callers see the previous events until the
        // rebuild finishes.
        if (sportsEventsCacheRevision != sportsEpgRevision) {
            scheduleSportsDerivedRebuild()
        }
        return sportsEventsCache
    }

    private fun scheduleSportsDerivedRebuild() {
        // Only one build runs at a time; calls made while it is active are dropped, and a later
        // stale read schedules again.
        if (sportsDerivedBuildJob?.isActive == true) return
        if (sportsChannelIndex.isEmpty() && (allLiveChannels.isNotEmpty() || catalogs[ContentType.LIVE].orEmpty().isNotEmpty())) {
            rebuildSportsChannelIndex()
        }
        // Revisions and all inputs are copied here, before the launch, so the build works on one
        // consistent snapshot even if state changes meanwhile.
        val revision = sportsEpgRevision
        val officialRevision = sportsOfficialRevision
        val channels = (allSportsChannels.ifEmpty { sportsCandidateChannels(SportLeague.ALL) })
            .filter(::isVisibleContent)
            .distinctBy { it.id }
        val categoryNamesById = categories[ContentType.LIVE].orEmpty().associate { it.id to it.name }
        val programsByChannelId = channels.associate { channel ->
            channel.id to epgByChannel[channel.id].orEmpty().toList()
        }
        val officialSnapshot = officialSportsSchedule.toList()
        val channelIndexSnapshot = sportsChannelIndex.toMap()
        val channelsByLeagueSnapshot = sportsChannelsByLeague.mapValues { entry ->
            entry.value.filter(::isVisibleContent).distinctBy { it.id }
        }
        val fallbackEvents = sportsEventsCache.toList()
        val fallbackSummaries = sportsSummariesCache.toList()
        sportsDerivedBuildJob = viewModelScope.launch {
            rebuildSportsDerivedState(
                fallbackEvents = fallbackEvents,
                fallbackSummaries = fallbackSummaries,
                revision = revision,
                officialRevision = officialRevision,
                channels = channels,
                categoryNamesById = categoryNamesById,
                programsByChannelId = programsByChannelId,
                officialSnapshot = officialSnapshot,
                channelIndexSnapshot = channelIndexSnapshot,
                channelsByLeagueSnapshot = channelsByLeagueSnapshot
            )
        }
    }

}
