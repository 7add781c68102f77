package tv.seldevo.nativeplayer

import androidx.lifecycle.viewModelScope

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import tv.seldevo.nativeplayer.model.Credentials

internal suspend fun SeldeVoViewModel.reconnectWork(creds: Credentials, save: Boolean) {
    loading = true
    error = null
    startupLoading = true
    restoringLastLive = false
    startupStage = StartupStage.LIVE
    startupProgress = 0f
    startupDetail = "Loading Live TV channels"
    try {
        runCatching {
            val validated = withContext(Dispatchers.IO) { repository.authenticate(creds) }
            // Credentials and session are set only after authenticate returns.
            setCredentials(creds)
            session = validated
            if (save) credentialStore.save(creds)
            runStartupLoad(creds)
            currentScreen = if (profiles.size > 1) AppScreen.PROFILES else AppScreen.HOME
            if (currentScreen == AppScreen.HOME && settings.startOnLiveTv) resumeLastLiveAfterAuth(creds)

            // Update check after a 2–20s delay derived from the username, so checks are
            // staggered across installs instead of all hitting the API at once.
            viewModelScope.launch {
                // Masking clears the sign bit so the remainder is 0..17999, giving 2000–19999 ms.
                // For example, hashCode 20000 gives 2000 + 2000 = 4000 ms.
                val jitter = (0x7FFFFFFFL and creds.username.hashCode().toLong()) % 18_000 + 2_000
                delay(jitter)
                checkForUpdates(true)
            }
        }.onFailure {
            // With save, stored credentials are cleared, even when authentication passed but
            // runStartupLoad failed.
            if (save) {
                credentialStore.clear()
                error = it.message ?: "Unable to connect to provider."
            } else {
                // Session resume should not sign the user out just because the provider
                // is temporarily unavailable. Keep the app open and schedule a reconnect.
                setCredentials(creds)
                error = it.message ?: "Connection temporarily unavailable — retrying."
                runCatching { runStartupLoad(creds) }                 // partial load failure is non-fatal
                currentScreen = AppScreen.HOME
                scheduleReconnect(creds)
            }
        }
    } finally {
        // Both the success and failure paths end with the startup flags cleared.
        restoringLastLive = false
        startupLoading = false
        loading = false
        scheduleSportsWarmupAfterStartup()
    }
}
