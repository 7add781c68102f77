package tv.seldevo.nativeplayer.data

import org.json.JSONObject
import tv.seldevo.nativeplayer.model.ContentType
import tv.seldevo.nativeplayer.model.MediaEntry

/**
 * Keys here must match those read in mediaFromJson. The type is stored by enum name, so renaming a
 * ContentType constant makes older entries read back as MOVIE.
 */
private fun mediaToJson(media: MediaEntry): JSONObject = JSONObject().apply {
    put("id", media.id)
    put("type", media.type.name)
    put("name", media.name)
    put("categoryId", media.categoryId)
    put("image", media.image)
    put("extension", media.extension)
    put("epgChannelId", media.epgChannelId)
    put("number", media.number)
    put("rating", media.rating)
    put("year", media.year)
    put("plot", media.plot)
    put("seriesId", media.seriesId)
    put("season", media.season)
    put("episodeNumber", media.episodeNumber)
    put("seriesName", media.seriesName)
    put("directSource", media.directSource)
}

private fun mediaFromJson(o: JSONObject?): MediaEntry? {
    if (o == null) return null
    val id = o.optString("id")
    // Entries without an id are dropped rather than restored, so callers get null both for a null
    // object and for a blank or missing id.
    if (id.isBlank()) return null
    return MediaEntry(
        id = id,
        type = runCatching { ContentType.valueOf(o.optString("type")) }.getOrDefault(ContentType.MOVIE),
        name = o.optString("name", "Continue Watching"),
        categoryId = o.optString("categoryId"),
        image = o.optString("image"),
        extension = o.optString("extension"),
        epgChannelId = o.optString("epgChannelId"),
        number = o.optInt("number", 0),
        rating = o.optString("rating"),
        year = o.optString("year"),
        plot = o.optString("plot"),
        seriesId = o.optString("seriesId"),
        season = o.optInt("season", 0),
        episodeNumber = o.optInt("episodeNumber", 0),
        seriesName = o.optString("seriesName"),
        directSource = o.optString("directSource")
    )
}
