/*
 * Runs an update check in the view model's scope and turns its result into the availableUpdate,
 * updateStatus and updateError state, with silent checks never setting a message.
 */
package tv.seldevo.nativeplayer

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

internal fun SeldeVoViewModel.checkUpdate(silent: Boolean) {
        viewModelScope.launch {
                updateError = null
                if (!silent) updateStatus = "Checking for updates…"
                try {
                        val update = updateManager.checkForUpdate(!silent)
                        availableUpdate = update
                        // A found update or a silent check clears the status; only a visible check
                        // with no update reports the current version.
                        updateStatus = when {
                                update != null -> null
                                silent -> null
                                else -> "SeldeVo ${BuildConfig.VERSION_NAME} is up to date."
                        }
                } catch (error: Throwable) {
                        // Silent failures are ignored; visible ones put their message in
                        // updateStatus and keep updateError null.
                        if (!silent) {
                                updateError = null
                                updateStatus = error.message ?: "Unable to reach the SeldeVo update server."
                        }
                }
        }
}
