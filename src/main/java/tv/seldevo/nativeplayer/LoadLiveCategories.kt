/*
 * Returns cached live categories, or fetches them from the repository when the cache entry is
 * missing or empty.
 */
package tv.seldevo.nativeplayer

import tv.seldevo.nativeplayer.model.Category
import tv.seldevo.nativeplayer.model.ContentType
import tv.seldevo.nativeplayer.model.Credentials

internal suspend fun loadLiveCategories(model: SeldeVoViewModel, credentials: Credentials): List<Category> =
    model.categories[ContentType.LIVE].orEmpty().ifEmpty { model.repository.categories(credentials, ContentType.LIVE) }
