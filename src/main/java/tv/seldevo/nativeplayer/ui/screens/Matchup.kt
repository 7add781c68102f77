package tv.seldevo.nativeplayer.ui.screens

/**
 * Three strings held as one value; equality compares all three.
 */
internal data class Matchup(
    val first: String,
    val second: String,
    val third: String
)
