/*
 * Fills in the movie and series library, reusing whatever the view model already holds and asking
 * its repository only for what is missing. The result is nested pairs, movies first, each holding
 * the categories and then the catalog keyed by a null category.
 */
package tv.seldevo.nativeplayer

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import tv.seldevo.nativeplayer.model.ContentType
import tv.seldevo.nativeplayer.model.Credentials

// Loads movie and series categories and catalogs in parallel; any failing part falls back to an empty list.
suspend fun libraryPrefetch(model: SeldeVoViewModel, credentials: Credentials) =
    coroutineScope {
        val movieCategoriesJob = async {
            // An empty cached category list counts as missing and triggers a repository fetch.
            runCatching { model.categories[ContentType.MOVIE].orEmpty().ifEmpty { model.repository.categories(credentials, ContentType.MOVIE) } }
                .getOrDefault(emptyList())
        }
        val seriesCategoriesJob = async {
            runCatching { model.categories[ContentType.SERIES].orEmpty().ifEmpty { model.repository.categories(credentials, ContentType.SERIES) } }
                .getOrDefault(emptyList())
        }
        // The catalog cache is tested only for absence, so a cached empty list is returned as is
        // and never refetched.
        val moviesJob = async { runCatching { model.catalogCache[ContentType.MOVIE to null] ?: model.repository.catalog(credentials, ContentType.MOVIE, null) }.getOrDefault(emptyList()) }
        val seriesJob = async { runCatching { model.catalogCache[ContentType.SERIES to null] ?: model.repository.catalog(credentials, ContentType.SERIES, null) }.getOrDefault(emptyList()) }
        // All four jobs start together, so this await order only fixes when results are read, not
        // when the work happens.
        val movieCategories = movieCategoriesJob.await()
        val movies = moviesJob.await()
        val seriesCategories = seriesCategoriesJob.await()
        val series = seriesJob.await()
        (movieCategories to movies) to (seriesCategories to series)
    }
