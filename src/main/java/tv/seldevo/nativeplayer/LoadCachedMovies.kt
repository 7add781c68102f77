/*
 * Loads the movie library cache stored for these credentials through the startup cache store.
 */
package tv.seldevo.nativeplayer

import tv.seldevo.nativeplayer.data.FastLibraryCache
import tv.seldevo.nativeplayer.model.Credentials

internal suspend fun SeldeVoViewModel.loadCachedMovies(creds: Credentials): FastLibraryCache? = startupCacheStore.loadMovies(creds)
