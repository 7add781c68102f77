/*
 * Loads the series library cache stored for these credentials through the startup cache store.
 */
package tv.seldevo.nativeplayer

import tv.seldevo.nativeplayer.data.FastLibraryCache
import tv.seldevo.nativeplayer.model.Credentials

internal suspend fun SeldeVoViewModel.loadCachedSeries(creds: Credentials): FastLibraryCache? = startupCacheStore.loadSeries(creds)
