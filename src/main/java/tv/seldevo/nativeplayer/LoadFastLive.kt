/*
 * Loads the live cache for these credentials from the startup cache store, and the result may be
 * null.
 */
package tv.seldevo.nativeplayer

import tv.seldevo.nativeplayer.data.FastLiveCache
import tv.seldevo.nativeplayer.model.Credentials

internal suspend fun SeldeVoViewModel.loadFastLive(credentials: Credentials): FastLiveCache? =
    startupCacheStore.loadLive(credentials)
