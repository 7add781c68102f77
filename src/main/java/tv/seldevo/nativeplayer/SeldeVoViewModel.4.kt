package tv.seldevo.nativeplayer

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.Locale
import kotlin.math.max
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import tv.seldevo.nativeplayer.model.ContentType
import tv.seldevo.nativeplayer.model.Credentials
import tv.seldevo.nativeplayer.model.MediaEntry

class SeldeVoViewModel(application: Application) : AndroidViewModel(application) {
    // maintenance state
    private val maintenancePrefs: SharedPreferences =
        application.getSharedPreferences("seldevo_native", Context.MODE_PRIVATE)
    private val catalogRepairRunning = mutableSetOf<ContentType>()
    private var guideInteractionBusy: Boolean = false

    private val catalogCache = mutableMapOf<Pair<ContentType, String?>, List<MediaEntry>>()

    // Runs only on Home/Settings and when no program guide is busy.
    private suspend fun awaitBackgroundMaintenanceWindow() {
        val allowedScreens = setOf(AppScreen.HOME, AppScreen.SETTINGS)
        while (currentScreen !in allowedScreens || guideInteractionBusy) {
            delay(1_000)
        }
    }

    // Waits until the current screen allows a catalog repair of this type
    // and no program guide is busy.
    private suspend fun awaitBackgroundCatalogWindow(type: ContentType) {
        val allowedScreens = when (type) {
            ContentType.MOVIE -> setOf(AppScreen.HOME, AppScreen.SETTINGS, AppScreen.MOVIES, AppScreen.MOVIE_DETAIL)
            ContentType.SERIES -> setOf(AppScreen.HOME, AppScreen.SETTINGS, AppScreen.SERIES, AppScreen.SERIES_DETAIL)
            else -> setOf(AppScreen.HOME, AppScreen.SETTINGS)
        }
        // This polls every 500 ms until the window opens. Cancelling viewModelScope ends the wait.
        while (currentScreen !in allowedScreens || guideInteractionBusy) {
            delay(500)
        }
    }

    private fun catalogLooksSuspicious(type: ContentType): Boolean {
        if (type !in setOf(ContentType.MOVIE, ContentType.SERIES)) return false
        // El catálogo maestro SIEMPRE suele tener key null
        val master = catalogCache[type to null].orEmpty()

        // Caso extremo: catálogo totalmente vacío
        if (master.isEmpty()) return true

        // Si ya tenemos varias categorías reales pero el catálogo maestro sigue siendo pobre,
        // se considera sospechoso y conviene lanzar el repair.
        val catCount = categories[type].orEmpty().count { it.id.isNotBlank() }
        // With zero or one real category there is no size to compare against, so a non-empty
        // master counts as fine.
        if (catCount <= 1) return false

        // Umbral heurístico: menos de “una muestra razonable” para el tamaño de categorías.
        val expectedFloor = max(40, catCount * 3)
        // With 30 real categories the floor is max(40, 90) = 90. With 5 it stays 40.
        return master.size < expectedFloor
    }

    private fun scheduleCompletenessSweep(creds: Credentials) {
        // Movies: primero; Series: después. Si parece incompleto, NO se
        // salta por el umbral de 24h y arranca con menos espera.
        launchCatalogRepair(
            creds,
            ContentType.MOVIE,
            delayMs = if (catalogLooksSuspicious(ContentType.MOVIE)) 350L else 4_000L,
            force = false
        )
        // The Series delays are longer than the Movie ones in both cases, so the movie repair is
        // scheduled to start first.
        launchCatalogRepair(
            creds,
            ContentType.SERIES,
            delayMs = if (catalogLooksSuspicious(ContentType.SERIES)) 700L else 6_000L,
            force = false
        )
    }

    private fun launchCatalogRepair(
        creds: Credentials,
        type: ContentType,
        delayMs: Long = 0L,
        force: Boolean = false
    ) {
        if (type !in setOf(ContentType.MOVIE, ContentType.SERIES)) return
        // add() returns false while a repair of this type is in flight, so a second call returns
        // here and does not start a parallel run.
        if (!catalogRepairRunning.add(type)) return

        val label = type.name.lowercase(Locale.ROOT)
        // The key is kept separately for each type, server and user, so switching accounts does
        // not reuse another account's success time.
        val key = "catalog_complete_v0416_${label}_${creds.serverUrl.hashCode()}_${creds.username.hashCode()}"
        val lastSuccess = maintenancePrefs.getLong(key, 0L)
        val suspicious = catalogLooksSuspicious(type)

        // 24h is 86,400,000 ms. With no stored success, lastSuccess is 0, so the elapsed time is
        // huge and the repair runs. Either force or a suspicious catalog skips this check.
        if (!force && !suspicious && System.currentTimeMillis() - lastSuccess < 24 * 60 * 60 * 1000L) {
            // This skip path must release the claim taken above, or later repairs of this type
            // would never start.
            catalogRepairRunning.remove(type)
            return
        }

        viewModelScope.launch {
            runCatalogRepair(delayMs, type, creds, key)
        }
    }

}
