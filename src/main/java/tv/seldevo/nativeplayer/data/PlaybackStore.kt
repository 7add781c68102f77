/*
 * Keeps each profile's viewing progress for movies and episodes in shared preferences, stored as
 * one JSON array per profile. A per-profile list and an index keyed by type and id are filled from
 * storage on first read and swapped together under cacheLock, so later reads skip parsing. Every
 * write goes through save, which trims to the newest 120 entries, refreshes both caches, then
 * persists. The continue-watching row is built from that list, with finished titles replaced by
 * their follow-up item when one was recorded.
 */
package tv.seldevo.nativeplayer.data

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import tv.seldevo.nativeplayer.model.ContentType
import tv.seldevo.nativeplayer.model.MediaEntry
import tv.seldevo.nativeplayer.model.PlaybackProgress

class PlaybackStore(context: Context) {
    private val prefs = context.getSharedPreferences("seldevo_playback_progress", Context.MODE_PRIVATE)
    private val cacheLock = Any()
    /**
     * Both caches are keyed by profile id and always replaced together under cacheLock, so the
     * list and its index describe the same entries.
     */
    private val progressCache = mutableMapOf<String, List<PlaybackProgress>>()
    private val progressIndexCache = mutableMapOf<String, Map<String, PlaybackProgress>>()

    /**
     * Returns null when nothing was recorded for this type and id, or when stored data could not
     * be parsed.
     */
    fun progress(profileId: String, item: MediaEntry): PlaybackProgress? =
        progressIndex(profileId)[mediaKey(item)]

    fun record(
        profileId: String,
        item: MediaEntry,
        positionMs: Long,
        durationMs: Long,
        completed: Boolean,
        nextItem: MediaEntry? = null,
    ) {
        // Live channels and other non-playable types are ignored, so they never show up in
        // continue watching.
        if (item.type !in setOf(ContentType.MOVIE, ContentType.EPISODE)) return
        // A mutable copy keyed by type and id, so a new record replaces any older entry for the
        // same title instead of adding a duplicate.
        val current = progressIndex(profileId).toMutableMap()
        current[mediaKey(item)] = PlaybackProgress(
            item = item,
            positionMs = positionMs.coerceAtLeast(0L),
            durationMs = durationMs.coerceAtLeast(0L),
            updatedAt = System.currentTimeMillis(),
            completed = completed,
            nextItem = nextItem,
        )
        // Keeps the newest entries first and drops the oldest once more than MAX_PROGRESS_ITEMS
        // are stored.
        save(profileId, current.values.sortedByDescending { it.updatedAt }.take(MAX_PROGRESS_ITEMS))
    }

    /**
     * The list is newest first, so the limit keeps the most recently touched titles.
     */
    fun continueWatching(profileId: String, limit: Int = 14): List<PlaybackProgress> {
        val seen = mutableSetOf<String>()
        return all(profileId).mapNotNull { progress ->
            // Completed entries are replaced by their follow-up item, if any.
            val visible = when {
                !progress.completed -> progress
                // The follow-up starts at position zero and keeps the finished entry's timestamp,
                // so it takes that entry's place in the order.
                progress.nextItem != null -> PlaybackProgress(progress.nextItem, 0L, 0L, progress.updatedAt, false, null)
                else -> null
            } ?: return@mapNotNull null
            val key = mediaKey(visible.item)
            // If a follow-up is also tracked on its own, only the first and newest occurrence is
            // kept.
            if (!seen.add(key)) null else visible
        }.take(limit)
    }

    /**
     * Also drops finished entries that point to this item as their follow-up, so it cannot come
     * back through them.
     */
    fun removeFromContinueWatching(profileId: String, item: MediaEntry) {
        val key = mediaKey(item)
        save(
            profileId,
            all(profileId).filterNot { progress ->
                mediaKey(progress.item) == key || progress.nextItem?.let(::mediaKey) == key
            },
        )
    }

    fun clearProfile(profileId: String) {
        synchronized(cacheLock) {
            progressCache.remove(profileId)
            progressIndexCache.remove(profileId)
        }
        // apply writes in the background; the caches are cleared first, so the next read parses
        // whatever is stored at that point.
        prefs.edit().remove(progressKey(profileId)).apply()
    }

    /**
     * all fills the index cache as a side effect, so the second cache lookup finds what the first
     * missed.
     */
    private fun progressIndex(profileId: String): Map<String, PlaybackProgress> {
        synchronized(cacheLock) { progressIndexCache[profileId] }?.let { return it }
        all(profileId)
        synchronized(cacheLock) { progressIndexCache[profileId] }?.let { return it }
        return emptyMap()
    }

    private fun all(profileId: String): List<PlaybackProgress> {
        synchronized(cacheLock) {
            progressCache[profileId]?.let { return it }
        }
        // A missing preference reads as an empty array.
        val raw = prefs.getString(progressKey(profileId), "[]") ?: "[]"
        // Malformed JSON gives an empty list instead of an exception, and that empty result is
        // cached like any other.
        val parsed = runCatching {
            val array = JSONArray(raw)
            buildList {
                for (index in 0 until array.length()) {
                    val value = array.optJSONObject(index) ?: continue
                    // Entries with no item object, or an item with a blank id, are skipped.
                    val item = mediaFromJson(value.optJSONObject("item")) ?: continue
                    add(
                        PlaybackProgress(
                            item = item,
                            positionMs = value.optLong("positionMs", 0L),
                            durationMs = value.optLong("durationMs", 0L),
                            updatedAt = value.optLong("updatedAt", 0L),
                            completed = value.optBoolean("completed", false),
                            nextItem = mediaFromJson(value.optJSONObject("nextItem")),
                        ),
                    )
                }
            }.sortedByDescending { it.updatedAt }.take(MAX_PROGRESS_ITEMS)
        }.getOrDefault(emptyList())
        synchronized(cacheLock) {
            progressCache[profileId] = parsed
            progressIndexCache[profileId] = parsed.associateBy { progress -> mediaKey(progress.item) }
        }
        return parsed
    }

    private fun save(profileId: String, values: List<PlaybackProgress>) {
        val normalized = values.sortedByDescending { it.updatedAt }.take(MAX_PROGRESS_ITEMS)
        // Caches are updated before the disk write, so reads right after a save see the new values
        // even though apply has not finished.
        synchronized(cacheLock) {
            progressCache[profileId] = normalized
            progressIndexCache[profileId] = normalized.associateBy { progress -> mediaKey(progress.item) }
        }
        val array = JSONArray()
        normalized.forEach { progress ->
            array.put(JSONObject().apply {
                put("item", mediaToJson(progress.item))
                put("positionMs", progress.positionMs)
                put("durationMs", progress.durationMs)
                put("updatedAt", progress.updatedAt)
                put("completed", progress.completed)
                // The key is left out when there is no follow-up, and reading it back gives null
                // again.
                progress.nextItem?.let { put("nextItem", mediaToJson(it)) }
            })
        }
        prefs.edit().putString(progressKey(profileId), array.toString()).apply()
    }

    private fun progressKey(profileId: String) = "progress_$profileId"

    /**
     * For example an episode with id 42 gets the key EPISODE:42, so a movie and an episode with
     * the same id stay separate.
     */
    private fun mediaKey(item: MediaEntry): String = "${item.type.name}:${item.id}"

    private companion object {
        const val MAX_PROGRESS_ITEMS = 120
    }
}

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

private fun mediaFromJson(json: JSONObject?): MediaEntry? {
    if (json == null) return null
    val id = json.optString("id")
    // Without an id the entry could not be keyed, so the whole record is dropped.
    if (id.isBlank()) return null
    return MediaEntry(
        id = id,
        type = runCatching { ContentType.valueOf(json.optString("type")) }.getOrDefault(ContentType.MOVIE),
        name = json.optString("name", "Continue Watching"),
        categoryId = json.optString("categoryId"),
        image = json.optString("image"),
        extension = json.optString("extension"),
        epgChannelId = json.optString("epgChannelId"),
        number = json.optInt("number", 0),
        rating = json.optString("rating"),
        year = json.optString("year"),
        plot = json.optString("plot"),
        seriesId = json.optString("seriesId"),
        season = json.optInt("season", 0),
        episodeNumber = json.optInt("episodeNumber", 0),
        seriesName = json.optString("seriesName"),
        directSource = json.optString("directSource")
    )
}
