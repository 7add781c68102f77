/*
 * Fetches each category's catalog in the batch concurrently, limited by the model's
 * catalogFetchGate semaphore, and returns category-result pairs in batch order.
 */
package tv.seldevo.nativeplayer

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.withPermit

import tv.seldevo.nativeplayer.model.Category
import tv.seldevo.nativeplayer.model.ContentType
import tv.seldevo.nativeplayer.model.Credentials
import tv.seldevo.nativeplayer.model.MediaEntry

internal suspend fun sweepCatalogResults(
    batch: List<Category>,
    model: SeldeVoViewModel,
    credentials: Credentials,
    type: ContentType
): List<Pair<Category, Result<List<MediaEntry>>>> = coroutineScope {
    batch.map { category ->
        async { model.catalogFetchGate.withPermit { category to runCatching { model.repository.catalog(credentials, type, category.id) } } }
    }.awaitAll()
}
