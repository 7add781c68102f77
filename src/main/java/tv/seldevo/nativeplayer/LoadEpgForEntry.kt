/*
 * Fetches one channel's EPG programs while holding a permit from the shared gate, stores them
 * under the channel id and clears its loading marker.
 */
package tv.seldevo.nativeplayer

import kotlinx.coroutines.sync.withPermit
import tv.seldevo.nativeplayer.model.Credentials
import tv.seldevo.nativeplayer.model.MediaEntry

internal suspend fun SeldeVoViewModel.loadEpgForEntry(item: MediaEntry, creds: Credentials) {
    try {
        epgFetchGate.withPermit {
            // A failed fetch stores an empty list, so the channel still gets an entry.
            val programs = runCatching { repository.epg(creds, item.id, 8) }.getOrDefault(emptyList())
            epgByChannel[item.id] = programs
            if (sportsChannelIndex.containsKey(item.id)) {
                markSportsEpgChanged()
            }
        }
    } finally {
        epgLoadingIds.remove(item.id)
    }
}
