/*
 * Names the four kinds of content: live, movie, series and episode.
 */
package tv.seldevo.nativeplayer.model

enum class ContentType {
    LIVE,
    MOVIE,
    SERIES,
    EPISODE,
}
