/*
 * Fetches series detail, caches it, and prepares the next episode only if that item is still
 * playing.
 */
package tv.seldevo.nativeplayer

import tv.seldevo.nativeplayer.model.Credentials
import tv.seldevo.nativeplayer.model.MediaEntry

private suspend fun SeldeVoViewModel.prepareNextEpisodeLoad(series: MediaEntry, item: MediaEntry, creds: Credentials) {
    // A failed fetch or null detail just returns.
    val detail = runCatching { repository.seriesDetail(creds, series) }.getOrNull() ?: return
    seriesDetailCache[series.id] = detail
    if (playingItem?.id == item.id) prepareNextEpisodeFor(item, detail)
}
