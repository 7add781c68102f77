/*
 * Enumerates the thirteen screens, from HOME through the detail views to PLAYER.
 */
package tv.seldevo.nativeplayer

enum class AppScreen {
    HOME,
    LIVE,
    MULTIVIEW,
    SPORTS,
    MOVIES,
    SERIES,
    FAVORITES,
    SEARCH,
    SETTINGS,
    PROFILES,
    MOVIE_DETAIL,
    SERIES_DETAIL,
    PLAYER
}
