/*
 * Combines a series entry with its episodes grouped by season number, optional per-season info,
 * and descriptive text fields that default to empty strings.
 */
package tv.seldevo.nativeplayer.model

data class SeriesDetail(
    val series: MediaEntry,
    val episodes: Map<Int, List<Episode>>,  // season number -> episodes
    val seasons: Map<Int, SeasonInfo> = emptyMap(),
    val plot: String = "",
    val backdrop: String = "",
    val genre: String = "",
    val cast: String = "",
    val director: String = "",
    val releaseDate: String = "",
    val rating: String = ""
)
