package tv.seldevo.nativeplayer

import android.app.Application
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.lifecycle.AndroidViewModel
import kotlinx.coroutines.delay
import tv.seldevo.nativeplayer.data.FastCacheMeta
import tv.seldevo.nativeplayer.data.FastLiveCache
import tv.seldevo.nativeplayer.data.XtreamRepository
import tv.seldevo.nativeplayer.model.ContentType
import tv.seldevo.nativeplayer.model.Credentials
import tv.seldevo.nativeplayer.model.EpgProgram
import tv.seldevo.nativeplayer.model.MediaEntry
import tv.seldevo.nativeplayer.model.SportLeague

class SeldeVoViewModel(application: Application) : AndroidViewModel(application) {

    private val repository = XtreamRepository()

    private var guideInteractionBusy: Boolean = false

    private var sportsChannelIndex: Map<String, SportLeague> = emptyMap()

    private val epgByChannel: SnapshotStateMap<String, List<EpgProgram>> = mutableStateMapOf()

    private val catalogCache: MutableMap<Pair<ContentType, String?>, List<MediaEntry>> = mutableMapOf()

    internal suspend fun refreshFullEpgInBackground(
        creds: Credentials,
        liveList: List<MediaEntry>
    ) {
        awaitBackgroundMaintenanceWindow()
        val guide = runCatching { repository.fullEpg(creds, liveList) }
            .getOrNull()
            ?: return
        if (guide.isEmpty()) return
        applyEpgGuideSmoothly(guide, clearExisting = true)
        startupEpgTotal = liveList.size
        startupEpgCompleted = liveList.size
        // Counted after the whole guide is published; with 3 live channels of which 2 have
        // programmes, total and completed are 3 and found is 2.
        startupEpgFound = liveList.count { epgByChannel[it.id].orEmpty().isNotEmpty() }
        persistStartupSnapshot(creds)
    }

    // Publishes the guide in small snapshot batches, pausing while the guide UI is being interacted with.
    internal suspend fun applyEpgGuideSmoothly(
        guide: Map<String, List<EpgProgram>>,
        clearExisting: Boolean
    ) {
        // Channels with empty programme lists are dropped, so they never overwrite the programmes
        // a channel already has.
        val entries = guide.entries.filter { it.value.isNotEmpty() }
        if (entries.isEmpty()) return

        while (guideInteractionBusy) {
            delay(80L)
        }

        // Eight channels per snapshot, so 20 channels publish as 8, 8 and 4; each batch becomes
        // visible all at once, and the short delay yields between batches.
        entries.chunked(8).forEach { chunk ->
            while (guideInteractionBusy) {
                delay(50L)
            }
            Snapshot.withMutableSnapshot {
                chunk.forEach { (channelId, programs) ->
                    epgByChannel[channelId] = programs
                }
            }
            delay(8L)
        }

        // Sports listeners are only notified when a published channel is in the sports index.
        if (entries.any { (channelId, _) -> sportsChannelIndex.containsKey(channelId) }) {
            markSportsEpgChanged()
        }
    }

    private fun applyFastLiveCache(cache: FastLiveCache, meta: FastCacheMeta) {
        val restoredChannels = cache.channels
        categories = categories + (ContentType.LIVE to cache.categories)
        // The null key holds the full live list; blank category ids get no per-category entry.
        catalogCache[ContentType.LIVE to null] = restoredChannels
        restoredChannels.groupBy { it.categoryId }.forEach { (categoryId, entries) ->
            if (categoryId.isNotBlank()) {
                catalogCache[ContentType.LIVE to categoryId] = entries
            }
        }
        selectedCategories = selectedCategories + mapOf(
            ContentType.LIVE to selectedCategories[ContentType.LIVE],
            ContentType.MOVIE to selectedCategories[ContentType.MOVIE],
            ContentType.SERIES to selectedCategories[ContentType.SERIES]
        )
        catalogs = catalogs + (ContentType.LIVE to filterMaster(restoredChannels, selectedCategories[ContentType.LIVE]))
        setAllLiveChannels(restoredChannels)
        rebuildSportsChannelIndex()
        // Keeps the tuned channel if it is still listed, otherwise the remembered one, otherwise
        // the first; null when the list is empty.
        tunedChannel = restoredChannels.firstOrNull { it.id == tunedChannel?.id }
            ?: credentials?.let { rememberedLiveChannel(it, restoredChannels) }
            ?: restoredChannels.firstOrNull()
        setSelectedChannel(tunedChannel)
        startupLiveCount = meta.liveCount
        startupEpgTotal = meta.liveCount
        startupEpgCompleted = 0
        startupEpgFound = meta.epgChannelCount
        startupMovieCount = meta.movieCount
        startupSeriesCount = meta.seriesCount
    }
}
