/*
 * Runs the live category and channel loads concurrently, returning a categories-to-channels pair.
 */
package tv.seldevo.nativeplayer

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import tv.seldevo.nativeplayer.model.Credentials

suspend fun SeldeVoViewModel.fetchLiveCatalog(credentials: Credentials) = coroutineScope {
    val categoriesJob = async { loadLiveCategories(this@fetchLiveCatalog, credentials) }
    val channelsJob = async { loadLiveChannels(this@fetchLiveCatalog, credentials) }
    // If either load throws, coroutineScope cancels the other.
    categoriesJob.await() to channelsJob.await()
}
