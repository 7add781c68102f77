/*
 * Fetches guide listings for a batch of channels concurrently, running one child coroutine per
 * channel inside a single scope.
 */
package tv.seldevo.nativeplayer

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import tv.seldevo.nativeplayer.model.Credentials
import tv.seldevo.nativeplayer.model.EpgProgram
import tv.seldevo.nativeplayer.model.MediaEntry

internal suspend fun SeldeVoViewModel.fetchBatchEpg(
    batch: List<MediaEntry>,
    credentials: Credentials,
): List<Pair<String, List<EpgProgram>>> = coroutineScope {
    // Results come back in batch order, and fetchChannelEpg turns failures into empty lists, so
    // one channel's error does not cancel the others.
    batch.map { channel ->
        async { fetchChannelEpg(channel, credentials) }
    }.awaitAll()
}
