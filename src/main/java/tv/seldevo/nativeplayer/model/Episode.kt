/*
 * Describes one series episode by its own id, parent series id, season and episode number; image,
 * plot, duration and release date default to empty strings.
 */
package tv.seldevo.nativeplayer.model

data class Episode(
    val id: String,
    val seriesId: String,
    val season: Int,
    val episodeNumber: Int,
    val name: String,
    val extension: String,
    val image: String = "",
    val plot: String = "",
    val duration: String = "",
    val releaseDate: String = "",
)
