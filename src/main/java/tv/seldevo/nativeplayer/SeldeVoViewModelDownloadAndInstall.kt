/*
 * Downloads an update in the view model's scope while publishing progress and status, then hands
 * the downloaded file to the installer.
 */
package tv.seldevo.nativeplayer

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import tv.seldevo.nativeplayer.data.AppUpdateInfo

internal fun SeldeVoViewModel.downloadUpdate(update: AppUpdateInfo) {
        viewModelScope.launch {
                // All four fields are reset first, so progress or errors from an earlier attempt
                // do not carry over.
                updateDownloading = true
                updateProgress = 0
                updateStatus = "Downloading SeldeVo ${update.versionName}…"
                updateError = null
                try {
                        // The callback writes each reported progress value into updateProgress,
                        // and the installer starts only once a file is returned.
                        val file = updateManager.downloadUpdate(update) { progress -> updateProgress = progress }
                        updateStatus = "Opening Android installer…"
                        updateManager.launchInstaller(file)
                } catch (error: Throwable) {
                        updateError = error.message ?: "Unable to download update."
                        updateStatus = null
                } finally {
                        // Runs on success or failure, so updateDownloading never stays true.
                        updateDownloading = false
                }
        }
}
