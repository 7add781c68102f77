/*
 * Loads the cache metadata for these credentials from the startup cache store, and the result may
 * be null.
 */
package tv.seldevo.nativeplayer

import tv.seldevo.nativeplayer.data.FastCacheMeta
import tv.seldevo.nativeplayer.model.Credentials

internal suspend fun SeldeVoViewModel.loadFastMeta(credentials: Credentials): FastCacheMeta? =
    startupCacheStore.loadMeta(credentials)
