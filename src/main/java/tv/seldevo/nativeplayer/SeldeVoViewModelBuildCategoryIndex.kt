/*
 * Groups entries by category id on the Default dispatcher and keys each group by the given content
 * type paired with that id.
 */
package tv.seldevo.nativeplayer

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.seldevo.nativeplayer.model.ContentType
import tv.seldevo.nativeplayer.model.MediaEntry

internal suspend fun SeldeVoViewModel.buildCategoryIndex(
        entries: List<MediaEntry>,
        type: ContentType,
): Map<Pair<ContentType, String>, List<MediaEntry>> = withContext(Dispatchers.Default) {
        entries
                .groupBy { it.categoryId }
                .filterKeys(String::isNotBlank)
                .mapKeys { (categoryId, _) -> type to categoryId }
}
