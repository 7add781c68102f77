/*
 * Loads the EPG cache stored for these credentials through the startup cache store.
 */
package tv.seldevo.nativeplayer

import tv.seldevo.nativeplayer.data.FastEpgCache
import tv.seldevo.nativeplayer.model.Credentials

internal suspend fun SeldeVoViewModel.loadCachedEpg(creds: Credentials): FastEpgCache? = startupCacheStore.loadEpg(creds)
