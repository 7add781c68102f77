/*
 * Gathers the app's startup data concurrently: categories and catalogs for live, movie and series
 * content are requested in parallel, the EPG request is started once live channels arrive, and
 * every result is awaited and packed into one BackgroundStartupData.
 */
package tv.seldevo.nativeplayer

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import tv.seldevo.nativeplayer.model.ContentType
import tv.seldevo.nativeplayer.model.Credentials

internal class StartupDataLoader(
    private val model: SeldeVoViewModel,
    private val creds: Credentials,
) {
    /**
     * Extension operator on CoroutineScope, so every async request here runs as a child of the
     * caller's scope.
     */
    suspend operator fun CoroutineScope.invoke(): SeldeVoViewModel.BackgroundStartupData {
        val liveCategories = async { model.repository.categories(creds, ContentType.LIVE) }
        val live = async { model.repository.catalog(creds, ContentType.LIVE, null) }
        val movieCategories = async { model.repository.categories(creds, ContentType.MOVIE) }
        val movies = async { model.repository.catalog(creds, ContentType.MOVIE, null) }
        val seriesCategories = async { model.repository.categories(creds, ContentType.SERIES) }
        val series = async { model.repository.catalog(creds, ContentType.SERIES, null) }
        // The EPG request depends on the loaded live channels.
        val channels = live.await()
        // The other five requests keep running while the EPG loads.
        val epg = async { model.repository.fullEpg(creds, channels) }
        // Arguments are positional, so their order must match the BackgroundStartupData
        // constructor's parameter order.
        return SeldeVoViewModel.BackgroundStartupData(
            liveCategories.await(),
            channels,
            epg.await(),
            movieCategories.await(),
            movies.await(),
            seriesCategories.await(),
            series.await(),
        )
    }
}
