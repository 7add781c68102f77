/*
 * After an optional delay and the type's background window, sweeps the catalog and stamps the
 * current time under catalogKey only when the sweep reports it complete.
 */
package tv.seldevo.nativeplayer

import kotlinx.coroutines.delay
import tv.seldevo.nativeplayer.model.ContentType
import tv.seldevo.nativeplayer.model.Credentials

internal suspend fun SeldeVoViewModel.repairCatalog(type: ContentType, creds: Credentials, catalogKey: String, delayMs: Long) {
    try {
        if (delayMs > 0L) delay(delayMs)
        awaitBackgroundCatalogWindow(type)
        // Fall back to fetching the categories when none are cached for this type
        val categoryList = categories[type].orEmpty().ifEmpty {
            // A failed fetch yields an empty list, and only a non-empty result is cached back.
            runCatching { repository.categories(creds, type) }.getOrDefault(emptyList()).also {
                if (it.isNotEmpty()) categories = categories + (type to it)
            }
        }
        if (categoryList.isEmpty()) return@repairCatalog

        val complete = sweepCatalogCompleteness(creds, type, categoryList)
        if (complete) maintenancePrefs.edit().putLong(catalogKey, System.currentTimeMillis()).apply()
    } finally {
        // Runs on early return, failure or cancellation too, so the type's repair marker is always
        // cleared.
        catalogRepairRunning.remove(type)
    }
}
