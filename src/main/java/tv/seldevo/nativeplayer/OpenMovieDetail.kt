/*
 * Fetches a movie's detail, caches it by entry id and opens the detail screen; on failure the
 * error is set and the screen stays unchanged.
 */
package tv.seldevo.nativeplayer

import tv.seldevo.nativeplayer.model.Credentials
import tv.seldevo.nativeplayer.model.MediaEntry

internal suspend fun SeldeVoViewModel.openMovieDetail(credentials: Credentials, movie: MediaEntry) {
    loading = true
    error = null
    try {
        val detail = repository.movieDetail(credentials, movie)
        movieDetailCache[movie.id] = detail
        selectedMovieDetail = detail
        currentScreen = AppScreen.MOVIE_DETAIL
    } catch (t: Throwable) {
        error = t.message ?: "Unable to load movie details."
    } finally {
        loading = false
    }
}
