/*
 * Defines ten settings sections, each pairing a display label with a short subtitle; iterating
 * entries follows declaration order.
 */
package tv.seldevo.nativeplayer.ui.screens

/**
 * Both strings are fixed for each constant and are set once through the constructor.
 */
enum class SettingsSection(val label: String, val subtitle: String) {
    TV_GUIDE("TV Guide", "Guide layout, channel rows, focus and preview behavior"),
    ORGANIZE("Channels & Categories", "Hide categories and restore hidden channels"),
    PLAYBACK("Playback", "Buffering and live-stream playback preferences"),
    EPG("EPG", "Program guide timing, descriptions and loading"),
    REMOTE("Remote Control", "TiviMate-style quick press and long-press shortcuts"),
    APPEARANCE("Theme Studio", "Color themes, custom accents and focus highlights"),
    GENERAL("General", "Startup and series playback behavior"),
    SYSTEM("System", "App behavior, storage maintenance and cache controls"),
    SUPPORT("Support", "Report channel, playback, guide, sports or account problems"),
    /**
     * ACCOUNT is declared last, so its ordinal is nine, counting TV_GUIDE as zero.
     */
    ACCOUNT("Account & About", "Provider status, device information and sign out"),
}
