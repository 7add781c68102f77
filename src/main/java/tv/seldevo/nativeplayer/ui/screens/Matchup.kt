package tv.seldevo.nativeplayer.ui.screens

/**
 * The away side, the home side and the word between them; equality compares all three.
 */
internal data class Matchup(
    val away: String,
    val home: String,
    val separator: String
)
