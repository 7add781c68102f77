/*
 * Keeps per-profile library state in one private SharedPreferences file: favorites, guide sort and
 * manual orders, category order, hidden categories and channels, and the last played entry. Nearly
 * every key gets the active profile id appended by scoped, so setActiveProfile must run before any
 * read or write meant for a profile other than "main". Lists are stored as JSON array strings and
 * sets as string sets. Favorites are kept twice: a key set for membership checks and a JSON array
 * of full entries for display. Writes use apply, and reads that fail to parse fall back to empty
 * results.
 */
package tv.seldevo.nativeplayer.data

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject
import tv.seldevo.nativeplayer.model.ContentType
import tv.seldevo.nativeplayer.model.MediaEntry

class LibraryStore(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("seldevo_library", Context.MODE_PRIVATE)

    /**
     * Starts as "main", and blank ids passed to setActiveProfile also map to "main", so the main
     * profile is the default scope.
     */
    private var activeProfileId: String = "main"

    fun setActiveProfile(profileId: String) {
        activeProfileId = profileId.ifBlank { "main" }
    }

    /**
     * Appends the profile to a base name, e.g. "favorites" under profile "kids" becomes
     * "favorites_kids".
     */
    private fun scoped(name: String): String = "${name}_$activeProfileId"

    /**
     * Tells whether the main profile already has a scoped value, which decides if the unscoped
     * legacy keys are still read.
     */
    private fun hasScoped(name: String): Boolean = prefs.contains(scoped(name))

    fun isFavorite(item: MediaEntry): Boolean = favoriteKeys().contains(item.key())

    /**
     * Rebuilds both favorite stores from the current reads and writes them in one edit, then
     * returns the new state: true when the item was added. Both are written to scoped keys, so on
     * main the first toggle carries legacy favorites into scoped keys, and from then on reads
     * ignore the legacy ones.
     */
    fun toggle(item: MediaEntry): Boolean {
        val keys = favoriteKeys().toMutableSet()
        // associateBy keeps the last entry for each key, so duplicate stored entries collapse into
        // one.
        val items = favoriteItems().associateBy { it.key() }.toMutableMap()
        val key = item.key()
        val nowFavorite = if (keys.contains(key)) {
            keys.remove(key)
            items.remove(key)
            false
        } else {
            keys.add(key)
            items[key] = item
            true
        }
        // The map keeps insertion order, so a newly added favorite is written at the end of the
        // array.
        val array = JSONArray().apply { items.values.forEach { put(it.toJson()) } }
        prefs.edit()
            .putStringSet(scoped("favorites"), keys)
            .putString(scoped("favorite_items"), array.toString())
            .apply()
        return nowFavorite
    }

    // The main profile falls back to unscoped keys while no scoped value exists.
    fun favoriteKeys(): Set<String> =
        if (hasScoped("favorites") || activeProfileId != "main") {
            // toSet copies the stored set, so callers never hold the instance that prefs returned.
            prefs.getStringSet(scoped("favorites"), emptySet())?.toSet().orEmpty()
        } else {
            prefs.getStringSet("favorites", emptySet())?.toSet().orEmpty()
        }

    fun favoriteItems(): List<MediaEntry> {
        val raw = if (hasScoped("favorite_items") || activeProfileId != "main") {
            prefs.getString(scoped("favorite_items"), "[]").orEmpty()
        } else {
            prefs.getString("favorite_items", "[]").orEmpty()
        }
        return parseMediaArray(raw)
    }

    fun guideSortForCategory(categoryId: String?, defaultSort: String): String {
        // A null or blank category has no stored sort: reads return the default and saves are
        // ignored.
        if (categoryId.isNullOrBlank()) return defaultSort
        return prefs.getString(scoped("guide_sort_category_$categoryId"), defaultSort) ?: defaultSort
    }

    fun saveGuideSortForCategory(categoryId: String?, sort: String) {
        if (categoryId.isNullOrBlank()) return
        prefs.edit().putString(scoped("guide_sort_category_$categoryId"), sort).apply()
    }

    fun manualGuideOrder(favorites: Boolean = false, categoryId: String? = null): List<String> {
        // The favorites flag wins over categoryId, e.g. favorites=true with categoryId "5" still
        // uses favorite_guide_manual_order.
        val key = when {
            favorites -> "favorite_guide_manual_order"
            categoryId.isNullOrBlank() -> "guide_manual_order"
            else -> "guide_manual_category_$categoryId"
        }
        val raw = prefs.getString(scoped(key), "[]").orEmpty()
        // Malformed JSON yields an empty list, and blank elements are dropped.
        return runCatching {
            val array = JSONArray(raw)
            buildList {
                for (index in 0 until array.length()) {
                    val value = array.optString(index)
                    if (value.isNotBlank()) add(value)
                }
            }
        }.getOrDefault(emptyList())
    }

    fun saveManualGuideOrder(ids: List<String>, favorites: Boolean = false, categoryId: String? = null) {
        // Must choose the same key as manualGuideOrder, or saved orders would never be read back.
        val key = when {
            favorites -> "favorite_guide_manual_order"
            categoryId.isNullOrBlank() -> "guide_manual_order"
            else -> "guide_manual_category_$categoryId"
        }
        val array = JSONArray()
        // Blanks are removed and duplicates keep their first position, e.g. ["a","","b","a"] is
        // stored as ["a","b"].
        ids.asSequence()
            .filter { it.isNotBlank() }
            .distinct()
            .forEach { array.put(it) }
        prefs.edit().putString(scoped(key), array.toString()).apply()
    }

    fun categoryOrder(type: ContentType): List<String> {
        // Each content type has its own key, e.g. category_order_MOVIE.
        val raw = prefs.getString(scoped("category_order_${type.name}"), "[]").orEmpty()
        return runCatching {
            val array = JSONArray(raw)
            buildList {
                for (index in 0 until array.length()) {
                    val value = array.optString(index)
                    if (value.isNotBlank()) add(value)
                }
            }
        }.getOrDefault(emptyList())
    }

    fun saveCategoryOrder(type: ContentType, ids: List<String>) {
        val array = JSONArray()
        ids.asSequence().filter { it.isNotBlank() }.distinct().forEach { array.put(it) }
        prefs.edit().putString(scoped("category_order_${type.name}"), array.toString()).apply()
    }

    fun hiddenCategoryIds(type: ContentType): Set<String> =
        prefs.getStringSet(scoped("hidden_categories_${type.name}"), emptySet())?.toSet().orEmpty()

    fun toggleCategoryHidden(type: ContentType, categoryId: String): Boolean {
        // A blank id leaves the stored set unchanged and reports not hidden.
        if (categoryId.isBlank()) return false
        val hidden = hiddenCategoryIds(type).toMutableSet()
        // remove returns true when the id was hidden, so it becomes visible (false). Otherwise it
        // is added and reported as hidden, because let ignores the result of add.
        val nowHidden = if (hidden.remove(categoryId)) false else hidden.add(categoryId).let { true }
        prefs.edit().putStringSet(scoped("hidden_categories_${type.name}"), hidden).apply()
        return nowHidden
    }

    fun hiddenLiveChannelIds(): Set<String> =
        prefs.getStringSet(scoped("hidden_live_channels"), emptySet())?.toSet().orEmpty()

    fun toggleLiveChannelHidden(channelId: String): Boolean {
        if (channelId.isBlank()) return false
        val hidden = hiddenLiveChannelIds().toMutableSet()
        val nowHidden = if (hidden.remove(channelId)) false else hidden.add(channelId).let { true }
        prefs.edit().putStringSet(scoped("hidden_live_channels"), hidden).apply()
        return nowHidden
    }

    /**
     * Only these fields are stored, so an entry returned by lastPlayed has its other fields, such
     * as categoryId, at their defaults.
     */
    fun remember(item: MediaEntry) {
        prefs.edit()
            .putString(scoped("last_type"), item.type.name)
            .putString(scoped("last_id"), item.id)
            .putString(scoped("last_name"), item.name)
            .putString(scoped("last_image"), item.image)
            .putString(scoped("last_extension"), item.extension)
            .putString(scoped("last_series"), item.seriesId)
            .putInt(scoped("last_season"), item.season)
            .putInt(scoped("last_episode"), item.episodeNumber)
            .putString(scoped("last_series_name"), item.seriesName)
            .putString(scoped("last_direct_source"), item.directSource)
            .apply()
    }

    // Without a scoped entry, the main profile reads the unscoped legacy keys.
    fun lastPlayed(): MediaEntry? {
        // Checks for a scoped id so that, once one exists, the scoped keys are used even when
        // legacy keys remain.
        val hasScopedEntry = prefs.getString(scoped("last_id"), null) != null
        // Legacy data applies only to the main profile, and only when the unscoped last_id key
        // exists.
        val legacy = activeProfileId == "main" && prefs.contains("last_id")
        // The scoped id wins, the legacy id is used only when no scoped id exists, and with
        // neither the method returns null.
        val id = prefs.getString(scoped("last_id"), null)
            ?: (if (legacy) prefs.getString("last_id", null) else null)
            ?: return null
        // A missing or unknown type name falls back to LIVE.
        val type = runCatching {
            ContentType.valueOf(if (legacy && !hasScopedEntry) prefs.getString("last_type", ContentType.LIVE.name) ?: ContentType.LIVE.name else prefs.getString(scoped("last_type"), ContentType.LIVE.name) ?: ContentType.LIVE.name)
        }.getOrDefault(ContentType.LIVE)
        return MediaEntry(
            id = id,
            type = type,
            name = if (legacy && !hasScopedEntry) prefs.getString("last_name", "Last watched") ?: "Last watched" else prefs.getString(scoped("last_name"), "Last watched") ?: "Last watched",
            image = if (legacy && !hasScopedEntry) prefs.getString("last_image", "").orEmpty() else prefs.getString(scoped("last_image"), "").orEmpty(),
            extension = if (legacy && !hasScopedEntry) prefs.getString("last_extension", "").orEmpty() else prefs.getString(scoped("last_extension"), "").orEmpty(),
            seriesId = if (legacy && !hasScopedEntry) prefs.getString("last_series", "").orEmpty() else prefs.getString(scoped("last_series"), "").orEmpty(),
            season = if (legacy && !hasScopedEntry) 0 else prefs.getInt(scoped("last_season"), 0),
            episodeNumber = if (legacy && !hasScopedEntry) 0 else prefs.getInt(scoped("last_episode"), 0),
            seriesName = if (legacy && !hasScopedEntry) "" else prefs.getString(scoped("last_series_name"), "").orEmpty(),
            directSource = if (legacy && !hasScopedEntry) "" else prefs.getString(scoped("last_direct_source"), "").orEmpty()
        )
    }

    /**
     * Removes the fixed names below for the given profile id, whatever profile is active. Keys
     * built with a category id are not in the list, so they stay.
     */
    fun clearProfile(profileId: String) {
        val keys = listOf(
            "favorites", "favorite_items", "guide_manual_order", "favorite_guide_manual_order",
            "category_order_LIVE", "category_order_MOVIE", "category_order_SERIES",
            "hidden_categories_LIVE", "hidden_categories_MOVIE", "hidden_categories_SERIES", "hidden_live_channels",
            "last_type", "last_id", "last_name", "last_image", "last_extension", "last_series",
            "last_season", "last_episode", "last_series_name", "last_direct_source"
        )
        val editor = prefs.edit()
        keys.forEach { editor.remove("${it}_$profileId") }
        editor.apply()
    }

    /**
     * Favorite identity combines type and id, e.g. "MOVIE:42", so equal ids of different types
     * stay distinct.
     */
    private fun MediaEntry.key(): String = "${type.name}:$id"

    /**
     * The field names here must match those read in parseMediaArray for favorites to round-trip.
     */
    private fun MediaEntry.toJson(): JSONObject = JSONObject().apply {
        put("id", id)
        put("type", type.name)
        put("name", name)
        put("categoryId", categoryId)
        put("image", image)
        put("extension", extension)
        put("epgChannelId", epgChannelId)
        put("number", number)
        put("rating", rating)
        put("year", year)
        put("plot", plot)
        put("seriesId", seriesId)
        put("season", season)
        put("episodeNumber", episodeNumber)
        put("seriesName", seriesName)
        put("directSource", directSource)
    }

    /**
     * Any parse failure of the whole string returns an empty list instead of throwing.
     */
    private fun parseMediaArray(raw: String): List<MediaEntry> = runCatching {
        val array = JSONArray(raw)
        buildList {
            for (index in 0 until array.length()) {
                // Elements that are not JSON objects are skipped.
                val json = array.optJSONObject(index) ?: continue
                add(MediaEntry(
                    id = json.optString("id"),
                    type = runCatching { ContentType.valueOf(json.optString("type")) }.getOrDefault(ContentType.LIVE),
                    name = json.optString("name", "Favorite"),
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
                ))
            }
        }
    }.getOrDefault(emptyList())
}
