/*
 * Holds the player's user preferences as one immutable value, and every field has a default, so a
 * bare AppSettings() yields the full default configuration.
 */
package tv.seldevo.nativeplayer.model

/**
 * Being a data class, it changes one option through copy(name = value), which keeps all other
 * fields. Its generated equals compares every field, so two instances match only when all options
 * agree. Choice-style options are free-form strings and colors are hex text, and nothing here
 * checks them against a fixed set.
 */
data class AppSettings(
    val guidePreview: Boolean = true,
    val guideAutoplayPreview: Boolean = false,
    val stayOnGuideAfterTune: Boolean = true,
    val showChannelNumbers: Boolean = true,
    val showChannelLogos: Boolean = true,
    val channelSort: String = "Provider",
    val favoriteChannelSort: String = "Provider",
    val favoritesFirst: Boolean = false,
    val highlightCurrentChannel: Boolean = true,
    val showProgramProgress: Boolean = true,
    val twoLineProgramTitles: Boolean = false,
    val highlightCurrentProgram: Boolean = true,
    val fullHeightTimeIndicator: Boolean = true,
    val showProgramDescriptions: Boolean = true,
    val guideDensity: String = "Comfortable",
    val guideFontSize: String = "Normal",
    val epgTimeOffsetHours: Int = 0,
    val preferHlsLive: Boolean = false,
    val bufferPreset: String = "Turbo",
    val autoplayNextEpisode: Boolean = true,
    val startOnLiveTv: Boolean = false,
    val remoteShortcutsEnabled: Boolean = true,
    val showFullscreenClock: Boolean = true,
    val fullscreenClockSize: String = "Medium",
    val fullscreenClockPosition: String = "Top Right",
    val colorTheme: String = "Original Gold",
    val customBackground: String = "#090B10",
    val customAccent: String = "#E8C38B",
    val customFocus: String = "#F3D6AB",
)
