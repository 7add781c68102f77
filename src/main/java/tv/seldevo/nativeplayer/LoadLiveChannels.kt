/*
 * Returns the cached live channel list, or fetches it when absent; a cached empty list is
 * returned, not refetched.
 */
package tv.seldevo.nativeplayer

import tv.seldevo.nativeplayer.model.ContentType
import tv.seldevo.nativeplayer.model.Credentials
import tv.seldevo.nativeplayer.model.MediaEntry

internal suspend fun loadLiveChannels(model: SeldeVoViewModel, credentials: Credentials): List<MediaEntry> =
    model.catalogCache[ContentType.LIVE to null] ?: model.repository.catalog(credentials, ContentType.LIVE, null)
