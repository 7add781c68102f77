/*
 * Stores up to three household profiles and the active profile id in shared preferences. Every
 * method starts by reading the list again through profiles, which creates and selects a single
 * Main profile whenever storage is empty or unreadable. Because of that, callers always get at
 * least one profile. The stored active id is updated by select, and by delete when the active
 * profile is removed.
 */
package tv.seldevo.nativeplayer.data

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import tv.seldevo.nativeplayer.model.HouseholdProfile

class ProfileStore(context: Context) {
    private val prefs = context.getSharedPreferences("seldevo_profiles", Context.MODE_PRIVATE)

    fun profiles(): List<HouseholdProfile> {
        val raw = prefs.getString("profiles", null)
        val parsed = if (raw.isNullOrBlank()) {
            emptyList()
        } else {
            runCatching {
                val array = JSONArray(raw)
                buildList {
                    for (index in 0 until array.length()) {
                        val value = array.optJSONObject(index) ?: continue
                        val id = value.optString("id").takeIf { it.isNotBlank() } ?: continue
                        add(HouseholdProfile(id, value.optString("name", "Profile"), value.optInt("avatarIndex", index)))
                    }
                }
            }.getOrDefault(emptyList())
        }.take(3)
        if (parsed.isNotEmpty()) return parsed
        // The list is never empty past this point, so later first() calls always have an element.
        val seeded = listOf(HouseholdProfile("main", "Main", 0))
        save(seeded)
        prefs.edit().putString("active", "main").apply()
        return seeded
    }

    fun activeProfile(): HouseholdProfile {
        val items = profiles()
        // A stale active id that no longer matches any profile falls back to the first one.
        val activeId = prefs.getString("active", items.first().id)
        return items.firstOrNull { it.id == activeId } ?: items.first()
    }

    fun select(id: String): HouseholdProfile {
        // An unknown id leaves the current active profile selected.
        val selected = profiles().firstOrNull { it.id == id } ?: activeProfile()
        prefs.edit().putString("active", selected.id).apply()
        return selected
    }

    fun create(name: String): List<HouseholdProfile> {
        val items = profiles().toMutableList()
        if (items.size >= 3) return items
        // For example, a blank name with two profiles already stored becomes Profile 3; other
        // names are trimmed and cut to 22 characters.
        val clean = name.trim().take(22).ifBlank { "Profile ${items.size + 1}" }
        // The id combines the current time with the list position, and the avatar index cycles
        // through six values, so the third profile gets avatar 2.
        items += HouseholdProfile("profile_${System.currentTimeMillis()}_${items.size}", clean, items.size % 6)
        save(items)
        return items
    }

    fun rename(id: String, name: String): List<HouseholdProfile> {
        // A blank name returns early without saving anything.
        val clean = name.trim().take(22).ifBlank { return profiles() }
        val items = profiles().map { if (it.id == id) it.copy(name = clean) else it }
        save(items)
        return items
    }

    fun delete(id: String): List<HouseholdProfile> {
        val items = profiles()
        // The last remaining profile cannot be deleted.
        if (items.size <= 1) return items
        val next = items.filterNot { it.id == id }
        save(next)
        // Deleting the active profile moves the selection to the first remaining one.
        if (prefs.getString("active", null) == id) prefs.edit().putString("active", next.first().id).apply()
        return next
    }

    private fun save(items: List<HouseholdProfile>) {
        val array = JSONArray()
        items.take(3).forEach { profile ->
            array.put(JSONObject().apply {
                put("id", profile.id)
                put("name", profile.name)
                put("avatarIndex", profile.avatarIndex)
            })
        }
        prefs.edit().putString("profiles", array.toString()).apply()
    }
}
