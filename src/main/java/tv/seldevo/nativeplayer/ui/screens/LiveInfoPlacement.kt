/*
 * Three placement values for live info, with NONE among them.
 */
package tv.seldevo.nativeplayer.ui.screens

enum class LiveInfoPlacement {
    NONE,
    BOTTOM,
    TOP_RIGHT,
}
