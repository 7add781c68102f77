/*
 * Persists AppSettings in a private SharedPreferences file, field by field, under fixed string
 * keys. load reads every key and falls back to a hard-coded default when a key is absent, so a
 * first run yields a complete settings object. save writes every field back under the same keys in
 * one editor batch. The key strings must stay identical in both methods: if one side is renamed,
 * load silently returns that field's default.
 */
package tv.seldevo.nativeplayer.data

import android.content.Context
import tv.seldevo.nativeplayer.model.AppSettings

/**
 * Holds no settings state of its own; each load builds a fresh object straight from the
 * preferences.
 */
class SettingsStore(context: Context) {
    /**
     * Every SettingsStore instance opens the same named file, so all of them read and write one
     * shared set of values.
     */
    private val prefs = context.getSharedPreferences("seldevo_settings", Context.MODE_PRIVATE)

    /**
     * Each string read ends in an elvis fallback because getString is typed nullable, so no string
     * field of the result is ever null. Integer and boolean fields take their defaults the same
     * way, so with no stored keys epgTimeOffsetHours is 0 and guidePreview is true.
     */
    fun load(): AppSettings = AppSettings(
        guidePreview = prefs.getBoolean("guidePreview", true),
        guideAutoplayPreview = prefs.getBoolean("guideAutoplayPreview", false),
        stayOnGuideAfterTune = prefs.getBoolean("stayOnGuideAfterTune", true),
        showChannelNumbers = prefs.getBoolean("showChannelNumbers", true),
        showChannelLogos = prefs.getBoolean("showChannelLogos", true),
        channelSort = prefs.getString("channelSort", "Provider") ?: "Provider",
        favoriteChannelSort = prefs.getString("favoriteChannelSort", "Provider") ?: "Provider",
        favoritesFirst = prefs.getBoolean("favoritesFirst", false),
        highlightCurrentChannel = prefs.getBoolean("highlightCurrentChannel", true),
        showProgramProgress = prefs.getBoolean("showProgramProgress", true),
        twoLineProgramTitles = prefs.getBoolean("twoLineProgramTitles", false),
        highlightCurrentProgram = prefs.getBoolean("highlightCurrentProgram", true),
        fullHeightTimeIndicator = prefs.getBoolean("fullHeightTimeIndicator", true),
        showProgramDescriptions = prefs.getBoolean("showProgramDescriptions", true),
        guideDensity = prefs.getString("guideDensity", "Comfortable") ?: "Comfortable",
        guideFontSize = prefs.getString("guideFontSize", "Normal") ?: "Normal",
        epgTimeOffsetHours = prefs.getInt("epgTimeOffsetHours", 0),
        preferHlsLive = prefs.getBoolean("preferHlsLive", false),
        // Older preset names are mapped onto the current ones
        bufferPreset = when (prefs.getString("bufferPreset", null)) {
            "Small" -> "Turbo"
            "Normal" -> "Turbo"
            "Large" -> "Resilient"
            // A null read means the key was never written, so it falls to "Turbo". The else branch
            // reads the key again and passes any other stored string through unchanged, for
            // example "Resilient" or an unrecognised value. Worked case: stored "Normal" becomes
            // "Turbo", and stored "Large" becomes "Resilient".
            null -> "Turbo"
            else -> prefs.getString("bufferPreset", "Turbo") ?: "Turbo"
        },
        autoplayNextEpisode = prefs.getBoolean("autoplayNextEpisode", true),
        startOnLiveTv = prefs.getBoolean("startOnLiveTv", false),
        remoteShortcutsEnabled = prefs.getBoolean("remoteShortcutsEnabled", true),
        showFullscreenClock = prefs.getBoolean("showFullscreenClock", true),
        fullscreenClockSize = prefs.getString("fullscreenClockSize", "Medium") ?: "Medium",
        fullscreenClockPosition = prefs.getString("fullscreenClockPosition", "Top Right") ?: "Top Right",
        colorTheme = prefs.getString("colorTheme", "Original Gold") ?: "Original Gold",
        customBackground = prefs.getString("customBackground", "#090B10") ?: "#090B10",
        customAccent = prefs.getString("customAccent", "#E8C38B") ?: "#E8C38B",
        customFocus = prefs.getString("customFocus", "#F3D6AB") ?: "#F3D6AB"
    )

    /**
     * Every field is written, overwriting whatever was stored. After one load-then-save cycle, an
     * old bufferPreset name is replaced on disk by its mapped value.
     */
    fun save(settings: AppSettings) {
        // All puts go through one editor, so they land together. apply updates the in-memory
        // values at once, and a following load in the same process sees them, while the disk write
        // finishes in the background.
        prefs.edit()
            .putBoolean("guidePreview", settings.guidePreview)
            .putBoolean("guideAutoplayPreview", settings.guideAutoplayPreview)
            .putBoolean("stayOnGuideAfterTune", settings.stayOnGuideAfterTune)
            .putBoolean("showChannelNumbers", settings.showChannelNumbers)
            .putBoolean("showChannelLogos", settings.showChannelLogos)
            .putString("channelSort", settings.channelSort)
            .putString("favoriteChannelSort", settings.favoriteChannelSort)
            .putBoolean("favoritesFirst", settings.favoritesFirst)
            .putBoolean("highlightCurrentChannel", settings.highlightCurrentChannel)
            .putBoolean("showProgramProgress", settings.showProgramProgress)
            .putBoolean("twoLineProgramTitles", settings.twoLineProgramTitles)
            .putBoolean("highlightCurrentProgram", settings.highlightCurrentProgram)
            .putBoolean("fullHeightTimeIndicator", settings.fullHeightTimeIndicator)
            .putBoolean("showProgramDescriptions", settings.showProgramDescriptions)
            .putString("guideDensity", settings.guideDensity)
            .putString("guideFontSize", settings.guideFontSize)
            .putInt("epgTimeOffsetHours", settings.epgTimeOffsetHours)
            .putBoolean("preferHlsLive", settings.preferHlsLive)
            .putString("bufferPreset", settings.bufferPreset)
            .putBoolean("autoplayNextEpisode", settings.autoplayNextEpisode)
            .putBoolean("startOnLiveTv", settings.startOnLiveTv)
            .putBoolean("remoteShortcutsEnabled", settings.remoteShortcutsEnabled)
            .putBoolean("showFullscreenClock", settings.showFullscreenClock)
            .putString("fullscreenClockSize", settings.fullscreenClockSize)
            .putString("fullscreenClockPosition", settings.fullscreenClockPosition)
            .putString("colorTheme", settings.colorTheme)
            .putString("customBackground", settings.customBackground)
            .putString("customAccent", settings.customAccent)
            .putString("customFocus", settings.customFocus)
            .apply()
    }
}
