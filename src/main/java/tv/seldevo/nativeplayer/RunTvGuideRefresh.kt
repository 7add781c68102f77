/*
 * Downloads a full guide for the live list and, on success, applies it, updates the startup
 * progress counters and saves a snapshot before calling onComplete(true).
 */
package tv.seldevo.nativeplayer

import tv.seldevo.nativeplayer.model.Credentials
import tv.seldevo.nativeplayer.model.MediaEntry

internal suspend fun SeldeVoViewModel.runTvGuideRefresh(
    liveList: List<MediaEntry>,
    credentials: Credentials,
    onComplete: (Boolean) -> Unit
) {
    // A failed or empty download reports false and leaves the current guide untouched.
    val freshGuide = runCatching { repository.fullEpg(credentials, liveList) }.getOrNull()
    if (freshGuide.isNullOrEmpty()) {
        onComplete(false)
        return
    }
    applyEpgGuideSmoothly(freshGuide, false)
    startupEpgTotal = liveList.size
    startupEpgCompleted = liveList.size
    // Counts from epgByChannel after the apply, not from freshGuide directly.
    startupEpgFound = liveList.count { epgByChannel[it.id].orEmpty().isNotEmpty() }
    persistStartupSnapshot(credentials)
    onComplete(true)
}
