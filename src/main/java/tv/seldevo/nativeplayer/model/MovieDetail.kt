/*
 * Pairs a MediaEntry with extra movie metadata, all held as strings that default to empty.
 */
package tv.seldevo.nativeplayer.model

data class MovieDetail(
    val movie: MediaEntry,
    val plot: String = "",
    val backdrop: String = "",
    val genre: String = "",
    val cast: String = "",
    val director: String = "",
    val releaseDate: String = "",
    val duration: String = "",
    val rating: String = "",
)
