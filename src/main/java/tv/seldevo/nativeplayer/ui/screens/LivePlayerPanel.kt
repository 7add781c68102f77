/*
 * Five live player panel values, with NONE among them.
 */
package tv.seldevo.nativeplayer.ui.screens

enum class LivePlayerPanel {
    NONE,
    CHANNELS,
    GROUPS,
    CONTROLS,
    HISTORY,
}
