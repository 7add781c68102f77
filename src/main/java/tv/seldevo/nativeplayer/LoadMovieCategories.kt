/*
 * Returns the movie categories already held, and fetches them from the repository only when none
 * are held.
 */
package tv.seldevo.nativeplayer

import tv.seldevo.nativeplayer.model.Category
import tv.seldevo.nativeplayer.model.ContentType
import tv.seldevo.nativeplayer.model.Credentials

/**
 * Any exception thrown while reading or fetching yields an empty list.
 */
private suspend fun SeldeVoViewModel.loadMovieCategories(credentials: Credentials): List<Category> =
    runCatching {
        categories[ContentType.MOVIE].orEmpty()
            .ifEmpty { repository.categories(credentials, ContentType.MOVIE) }
    }.getOrDefault(emptyList())
