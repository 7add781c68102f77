package tv.seldevo.nativeplayer

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import tv.seldevo.nativeplayer.data.SportsScheduleRepository
import tv.seldevo.nativeplayer.model.ContentType
import tv.seldevo.nativeplayer.model.MediaEntry
import tv.seldevo.nativeplayer.model.SportLeague
import tv.seldevo.nativeplayer.model.SportsEvent
import tv.seldevo.nativeplayer.model.SportsLeagueSummary

class SeldeVoViewModel(application: Application) : AndroidViewModel(application) {
    private val sportsScheduleRepository = SportsScheduleRepository()
    private var sportsChannelIndex: Map<String, SportLeague> = emptyMap()
    private var sportsChannelsByLeague: Map<SportLeague, List<MediaEntry>> = emptyMap()
    private var allSportsChannels = emptyList<MediaEntry>()
    private var sportsPrefetchJob: Job? = null
    private var sportsLiveScoreJob: Job? = null
    private var sportsOfficialRevision = 0L

    fun scheduleSportsWarmupAfterStartup() {
        // At most one warmup runs at a time, so repeat calls while it is active do nothing.
        if (sportsPrefetchJob?.isActive == true) return
        sportsPrefetchJob = viewModelScope.launch {
            warmSportsAfterStartup(this@SeldeVoViewModel)
        }
    }

    private fun rebuildSportsChannelIndex() {
        // Falls back to the LIVE catalog while allLiveChannels is still empty.
        val liveChannels = allLiveChannels.ifEmpty { catalogs[ContentType.LIVE].orEmpty() }
        val categoryNames = categories[ContentType.LIVE].orEmpty().associate { it.id to it.name }
        val index = mutableMapOf<String, SportLeague>()
        val grouped = mutableMapOf<SportLeague, MutableList<MediaEntry>>()
        val allMatches = mutableListOf<MediaEntry>()
        liveChannels.forEach { channel ->
            val categoryName = categoryNames[channel.categoryId].orEmpty()
            val league = detectSportLeague(channel, categoryName) ?: return@forEach
            index[channel.id] = league
            grouped.getOrPut(league) { mutableListOf() }.add(channel)
            allMatches += channel
        }
        sportsChannelIndex = index
        sportsChannelsByLeague = grouped.mapValues { it.value.toList() }
        allSportsChannels = allMatches
        markSportsEpgChanged()
    }

    private fun sportsWarmupOrder(): List<SportLeague> {
        val standardLeagues = listOf(
            SportLeague.COLLEGE_FOOTBALL,
            SportLeague.NFL,
            SportLeague.MLB,
            SportLeague.NBA,
            SportLeague.NHL,
            SportLeague.WNBA,
        )
        val todayPriority = when (java.util.Calendar.getInstance()[java.util.Calendar.DAY_OF_WEEK]) {
            java.util.Calendar.SUNDAY -> listOf(SportLeague.NFL)
            java.util.Calendar.SATURDAY -> listOf(SportLeague.COLLEGE_FOOTBALL)
            else -> emptyList()
        }
        val nowEpoch = System.currentTimeMillis() / 1000
        val cachedLivePriority = sportsEventsCache
            .asSequence()
            .filter { it.isLive(nowEpoch) && sportsScheduleRepository.supports(it.league) }
            .groupingBy { it.league }
            .eachCount()
            .entries
            .sortedByDescending { it.value }
            .map { it.key }
        // distinct() keeps first occurrences, so weekday priority beats live counts, which beat
        // the fixed order. On a Sunday with 3 live NBA and 1 live NHL events, the order is NFL,
        // NBA, NHL, COLLEGE_FOOTBALL, MLB, WNBA.
        return (todayPriority + cachedLivePriority + standardLeagues).distinct()
    }

    private suspend fun warmOfficialSportsLeague(league: SportLeague) {
        if (!sportsScheduleRepository.supports(league)) return
        // Today's and tomorrow's official schedule; a failed fetch counts as empty.
        val officialEvents = runCatching { sportsScheduleRepository.today(league) }
            .getOrDefault(emptyList()) + runCatching { sportsScheduleRepository.tomorrow(league) }
            .getOrDefault(emptyList())
        val normalizedOfficial = officialEvents.distinctBy { it.id }.sortedBy { it.startTime }
        // When both fetches yield nothing, the cached provider events and summaries for this
        // league stay untouched.
        if (normalizedOfficial.isEmpty()) return
        val updatedOfficial = (officialSportsSchedule.filterNot { it.league == league } + normalizedOfficial)
            .distinctBy { it.id }
            .sortedBy { it.startTime }
        // The revision moves only when the merged schedule actually differs.
        if (updatedOfficial != officialSportsSchedule) {
            officialSportsSchedule = updatedOfficial
            sportsOfficialRevision++
        }

        val providerEvents = sportsEventsCache.filter { it.league == league }
        // Only visible channels are counted and merged, and the map is captured before leaving
        // this thread.
        val channelsSnapshot = mapOf(league to sportsChannelsByLeague[league].orEmpty().filter { isVisibleContent(it) })
        val merged = kotlinx.coroutines.withContext(Dispatchers.Default) {
            mergeSportsLeague(providerEvents, normalizedOfficial, channelsSnapshot)
        }
        val nowEpoch = System.currentTimeMillis() / 1000
        // This league's cached events are replaced wholesale by the merge, while other leagues are
        // kept.
        val all = (sportsEventsCache.filterNot { it.league == league } + merged)
            .distinctBy { it.id }
            .sortedWith(compareBy<SportsEvent> { if (it.isLive(nowEpoch)) 0 else if ((it.endTime ?: (it.startTime + 10_800)) > nowEpoch) 1 else 2 }.thenBy { it.startTime }.thenBy { it.title })
        sportsEventsCache = all
        val leagueChannels = channelsSnapshot[league].orEmpty().size
        val leagueEvents = merged.size
        val leagueLive = merged.count { it.isLive(nowEpoch) }
        sportsSummariesCache = (sportsSummariesCache.filterNot { it.league == league } + SportsLeagueSummary(league, leagueChannels, leagueEvents, leagueLive))
            .filter { it.channelCount > 0 || it.eventCount > 0 }
            .sortedBy { it.league }
        if (currentScreen == AppScreen.SPORTS && sportsEventsCache.isNotEmpty()) {
            sportsPreparing = false
        }
    }

    private fun startSportsLiveScoreTracking() {
        // At most one tracker runs at a time.
        if (sportsLiveScoreJob?.isActive == true) return
        sportsLiveScoreJob = viewModelScope.launch {
            trackSportsLiveScores(this@SeldeVoViewModel)
        }
    }

}
