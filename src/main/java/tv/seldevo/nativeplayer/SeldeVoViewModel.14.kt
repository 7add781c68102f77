package tv.seldevo.nativeplayer

import android.app.Application
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import tv.seldevo.nativeplayer.data.LibraryStore
import tv.seldevo.nativeplayer.data.PlaybackStore
import tv.seldevo.nativeplayer.data.ProfileStore
import tv.seldevo.nativeplayer.data.SportsScheduleRepository
import tv.seldevo.nativeplayer.data.XtreamRepository
import tv.seldevo.nativeplayer.model.ContentType
import tv.seldevo.nativeplayer.model.Credentials
import tv.seldevo.nativeplayer.model.EpgProgram
import tv.seldevo.nativeplayer.model.Episode
import tv.seldevo.nativeplayer.model.HouseholdProfile
import tv.seldevo.nativeplayer.model.MediaEntry
import tv.seldevo.nativeplayer.model.PlaybackProgress
import tv.seldevo.nativeplayer.model.SportLeague
import tv.seldevo.nativeplayer.model.SportsEvent
import tv.seldevo.nativeplayer.model.SportsLeagueSummary

class SeldeVoViewModel(application: Application) : AndroidViewModel(application) {

    internal var searchIndexStamp: SearchIndexStamp?

    // Revisión de EPG; si difiere de la de los resúmenes, se reprograma la reconstrucción.
    internal var sportsEpgRevision: Long

    internal val repository = XtreamRepository()

    internal val sportsScheduleRepository = SportsScheduleRepository()

    private val profileStore: ProfileStore

    private val playbackStore: PlaybackStore

    /** Favoritos del perfil activo. */
    private val libraryStore: LibraryStore

    internal var sportsSummariesCacheRevision: Long  // Revisión de EPG con la que se construyó la caché de resúmenes.

    /** Último escaneo EPG por liga (throttle entre barridos). */
    internal val sportsLastLeagueScanEpoch: MutableMap<SportLeague, Long>

    /** ID de la categoría de favoritos: si es la categoría en vivo seleccionada,
     *  el catálogo en vivo se refresca cuando cambian los favoritos. */
    private val favoritesCategoryId: String

    private val epgByChannel: SnapshotStateMap<String, List<EpgProgram>>

    internal fun buildSportsDerivedData(
        channels: List<MediaEntry>,
        categoryNames: Map<String, String>,
        epgSnapshot: Map<String, List<EpgProgram>>,
        officialSnapshot: List<SportsEvent>,
        sportsChannelIndexSnapshot: Map<String, SportLeague>,
        channelsByLeagueSnapshot: Map<SportLeague, List<MediaEntry>>
    ): Pair<List<SportsEvent>, List<SportsLeagueSummary>> {
        val (dayStartEpoch: Long, _) = localDayBoundsEpoch()
        val sportsHorizonEnd: Long = localSportsWindowEndEpoch()

        val grouped: LinkedHashMap<String, MutableSportsEvent> = linkedMapOf()

        for (channel in channels) {
            val blocks: List<EpgProgram> = epgSnapshot.get(channel.id) ?: continue
            if (blocks.isEmpty()) continue
            val categoryName: String = categoryNames[channel.categoryId] ?: ""

            // Keeps blocks overlapping the window from day start to the sports horizon; a block
            // ending exactly at day start is excluded.
            val dayBlocks: Sequence<EpgProgram> = blocks.asSequence().filter { block ->
                block.endEpoch > dayStartEpoch && block.startEpoch < sportsHorizonEnd
            }

            for (block in dayBlocks) {
                // The league comes from the program's own text first and falls back to the
                // channel's indexed league; blocks with neither are skipped.
                val detectedLeague: SportLeague = detectSportLeague(channel, categoryName, block.title, block.description) ?: sportsChannelIndexSnapshot[channel.id] ?: continue
                // If cleaning leaves nothing, the channel name serves as the title.
                val cleanTitle: String = cleanSportsTitle(block.title).ifBlank { channel.name }
                if (!looksLikeSportsProgram(cleanTitle, categoryName, detectedLeague)) {
                    continue
                }
                // Blocks are grouped into 10-minute windows by start time: starts at 1200 and 1790
                // both fall in bucket 2 and merge, while 1790 and 1800 land in buckets 2 and 3 and
                // stay separate.
                val tenMinuteBucket: Long = block.startEpoch / 600
                // League, normalized title and bucket form the key, so the same match airing on
                // several channels becomes one event with several feeds.
                val eventKey: String = "${detectedLeague.name}:${normalizeSportsEventTitle(cleanTitle)}:$tenMinuteBucket"

                val event: MutableSportsEvent = grouped.getOrPut(eventKey) {
                    MutableSportsEvent(detectedLeague, cleanTitle, block.startEpoch, block.endEpoch, block.description)
                }

                // The merged event spans from the earliest start to the latest end of all blocks
                // sharing its key.
                event.startEpoch = minOf(event.startEpoch, block.startEpoch)
                event.endEpoch = maxOf(event.endEpoch, block.endEpoch)

                if (event.description.isBlank() && block.description.isNotBlank()) {
                    event.description = block.description
                }

                // A channel with two blocks under the same key is added as a feed only once.
                if (event.feeds.none { it.id == channel.id }) {
                    event.feeds.add(channel)
                }
            }
        }

        val currentEpoch: Long = System.currentTimeMillis() / 1000

        val builtEvents: List<SportsEvent> = grouped.map { (eventId, event) ->
            SportsEvent(
                id = eventId,
                league = event.league,
                title = event.title,
                startEpoch = event.startEpoch,
                endEpoch = event.endEpoch,
                feeds = event.feeds.toList(),
                description = event.description
            )
        }

        // After merging with the official schedule, only the first event per id is kept; live
        // events sort first, then by start time, then by title.
        val mergedForUi: List<SportsEvent> = mergeOfficialSportsSchedule(builtEvents, officialSnapshot, channelsByLeagueSnapshot)
            .distinctBy(SportsEvent::id)
            .sortedWith(
                compareBy<SportsEvent> { if (it.isLive(currentEpoch)) 0 else 1 }
                    .thenBy { it.startEpoch }
                    .thenBy { it.title }
            )

        val eventsByLeague: Map<SportLeague, List<SportsEvent>> = mergedForUi.groupBy(SportsEvent::league)
        // ALL is not a real league and gets no summary; leagues with neither channels nor events
        // are dropped.
        val summaries: List<SportsLeagueSummary> = SportLeague.entries
            .asSequence()
            .filter { it != SportLeague.ALL }
            .map { league ->
                val leagueEvents: List<SportsEvent> = eventsByLeague[league].orEmpty()
                val channelsForLeague: List<MediaEntry> = channelsByLeagueSnapshot[league].orEmpty()
                SportsLeagueSummary(
                    league = league,
                    channelCount = channelsForLeague.size,
                    eventCount = leagueEvents.size,
                    liveCount = leagueEvents.count { it.isLive(currentEpoch) }
                )
            }
            .filter { it.channelCount > 0 || it.eventCount > 0 }
            .toList()
        return mergedForUi to summaries
    }

    fun sportsLeagueSummaries(): List<SportsLeagueSummary> {
        // A stale cache only schedules a rebuild; this call still returns the current cache as it
        // stands.
        if (sportsSummariesCacheRevision != sportsEpgRevision) {
            scheduleSportsDerivedRebuild()
        }
        return getSportsSummariesCache()
    }

    fun sportsLiveCount(): Int {
        val nowEpoch: Long = System.currentTimeMillis() / 1000
        return allSportsEventsCached().count { it.isLive(nowEpoch) }
    }

    fun refreshSports(force: Boolean = false, league: SportLeague = SportLeague.ALL) {
        if (force) {
            beginSportsLoadCycle(forceNew = true)
            setSportsBackgroundReady(false)
        }

        // Primero la agenda oficial. Si el calendario oficial todavía no trae esta liga,
        // se vuelve a pedir.
        if (league == SportLeague.ALL) {
            refreshOfficialSportsSchedule(force)
        } else if (sportsScheduleRepository.supports(league)) {
            val hasOfficialLeague: Boolean = getOfficialSportsSchedule().any { it.league == league }
            if (force || !hasOfficialLeague) {
                viewModelScope.launch {
                    val payload: XmltvFetchResult = sportsScheduleRepository.fetchLeagueSchedule(league)
                    when (payload) {
                        is XmltvFetchResult.Success -> {
                            // Only the fetched league's events are replaced; other leagues'
                            // official events are kept as read when the fetch completes.
                            val mergedByLeague: Map<SportLeague, List<SportsEvent>> = (getOfficialSportsSchedule().groupBy(SportsEvent::league).toMutableMap()).apply {
                                put(payload.league, payload.events)
                            }
                            update {
                                it.copy(
                                    officialSportsSchedule = mergedByLeague.values.flatten()
                                )
                            }
                            scheduleSportsDerivedRebuild()
                        }
                        is XmltvFetchResult.Failure -> {
                            // Mantenemos el caché oficial existente si una liga falla.
                        }
                    }
                }
            }
        }

        val creds: Credentials = getCredentials() ?: return
        // At most one scan runs at a time.
        if (getSportsScanning()) return

        // Sin forzar, la vista general no dispara un barrido EPG; solo marca la hora del último escaneo.
        if (league == SportLeague.ALL && !force) {
            setSportsLastScanEpoch(System.currentTimeMillis() / 1000)
            return
        }

        val candidates: List<MediaEntry> = sportsCandidateChannels(league)
        if (candidates.isEmpty()) return

        val nowEpoch: Long = System.currentTimeMillis() / 1000
        val lastScan: Long = sportsLastLeagueScanEpoch[league] ?: 0L
        val sportsLiveCacheTtlSeconds = 600L

        // Each league is rescanned at most every 600 s unless forced: last scan at 1000 and now
        // 1500 returns here until 1600.
        if (!force && nowEpoch - lastScan < sportsLiveCacheTtlSeconds) {
            return
        }

        // A forced scan refetches every candidate; otherwise only channels with no EPG loaded are
        // fetched.
        val missing: List<MediaEntry> = if (force) candidates else candidates.filterNot { epgByChannel.containsKey(it.id) }
        // With nothing to fetch, the scan time is still stamped so the throttle applies.
        if (missing.isEmpty()) {
            sportsLastLeagueScanEpoch[league] = nowEpoch
            if (league == SportLeague.ALL) setSportsLastScanEpoch(nowEpoch)
            return
        }

        // Each pass fetches at most 24 channels for ALL or 18 for one league; the rest are not
        // scanned in this pass.
        val maxFeedsThisPass: Int = if (league == SportLeague.ALL) 24 else 18
        val limited: List<MediaEntry> = missing.take(maxFeedsThisPass)

        viewModelScope.launch {
            scanSportsCandidates(limited, league, creds)
        }
    }

    fun playSportsChannel(channel: MediaEntry) = play(channel, AppScreen.SPORTS)

    fun selectProfile(profile: HouseholdProfile) {
        setActiveProfile(profileStore.select(profile.id))
        libraryStore.setActiveProfile(getActiveProfile().id)
        setFavoriteKeysState(libraryStore.favoriteKeys())
        refreshContentVisibilityCache()
        setContentVisibilityRevision(getContentVisibilityRevision() + 1)
        searchIndexStamp = null
        setRecentLiveChannels(emptyList())
        // Multi-view is reset to four empty slots.
        setMultiViewSlots(List(4) { null as MediaEntry? })
        // Favorites are per profile, so a live catalog showing the favorites category is rebuilt
        // for the new profile.
        if (getSelectedCategories().get(ContentType.LIVE) == favoritesCategoryId) {
            setCatalogs(getCatalogs() + (ContentType.LIVE to favoriteLiveChannels()))
        }
        // Bumping the revision makes readers such as continueWatching recompute for the new
        // profile.
        setPlaybackRevision(getPlaybackRevision() + 1)
        setCurrentScreen(AppScreen.HOME)
    }

    fun createProfile(name: String) = setProfiles(profileStore.create(name))

    fun renameProfile(profile: HouseholdProfile, name: String) {
        setProfiles(profileStore.rename(profile.id, name))
        setActiveProfile(profileStore.activeProfile())
    }

    fun deleteProfile(profile: HouseholdProfile) {
        // The last remaining profile cannot be deleted.
        if (getProfiles().size <= 1) return
        // The profile's favorites and playback progress are cleared before the profile itself is
        // removed.
        libraryStore.clearProfile(profile.id)
        playbackStore.clearProfile(profile.id)
        setProfiles(profileStore.delete(profile.id))
        setActiveProfile(profileStore.activeProfile())
        libraryStore.setActiveProfile(getActiveProfile().id)
        setFavoriteKeysState(libraryStore.favoriteKeys())
        refreshContentVisibilityCache()
        setContentVisibilityRevision(getContentVisibilityRevision() + 1)
        searchIndexStamp = null
        setRecentLiveChannels(emptyList())
        setMultiViewSlots(List(4) { null as MediaEntry? })
        if (getSelectedCategories().get(ContentType.LIVE) == favoritesCategoryId) {
            setCatalogs(getCatalogs() + (ContentType.LIVE to favoriteLiveChannels()))
        }
        setPlaybackRevision(getPlaybackRevision() + 1)
    }

    fun continueWatching(): List<PlaybackProgress> {
        // Lecturas de revisión: el resultado se recalcula al cambiar progresos o visibilidad.
        getPlaybackRevision()
        getContentVisibilityRevision()
        return playbackStore.continueWatching(getActiveProfile().id).filter { isVisibleContent(it.item) }
    }

    fun playbackPosition(item: MediaEntry?): Long {
        if (item == null) return 0L
        // Posición guardada; 0 si no hay progreso o ya terminó.
        val progress = playbackStore.progress(getActiveProfile().id, item)
        // A completed item starts again from 0.
        return if (progress == null || progress.completed) 0L else progress.positionMs
    }

    fun episodeProgress(episode: Episode): PlaybackProgress? {
        // Read so the result is recomputed when playback progress changes.
        getPlaybackRevision()
        // The series name is empty when no series detail is selected, and it is part of the lookup
        // key.
        val seriesName: String = getSelectedSeriesDetail()?.series?.name.orEmpty()
        val key: MediaEntry = repository.episodeAsMedia(episode, seriesName)
        return playbackStore.progress(getActiveProfile().id, key)
    }
}
