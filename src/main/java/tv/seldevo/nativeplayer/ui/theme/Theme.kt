/*
 * Holds the app's colours as global Compose state and builds a Material 3 dark scheme from them.
 * applySeldeVoPalette picks colours by theme name from AppSettings, from a four-colour table or
 * from "Custom" hex strings. It then reassigns the state, so the UI recolours on its own.
 */
package tv.seldevo.nativeplayer.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import tv.seldevo.nativeplayer.model.AppSettings

/**
 * Compose state, so any composable reading these recomposes when applySeldeVoPalette reassigns
 * them.
 */
var LuxBg by mutableStateOf(Color(0xFF090B10))
var LuxPanel by mutableStateOf(Color(0xFF13161D))
var LuxPanel2 by mutableStateOf(Color(0xFF1B2029))
var LuxText by mutableStateOf(Color(0xFFF5F3EF))
var LuxMuted by mutableStateOf(Color(0xFF9BA2AD))
var LuxGold by mutableStateOf(Color(0xFFE8C38B))
var LuxGoldBright by mutableStateOf(Color(0xFFF3D6AB))
/**
 * Plain constants, not state: no theme changes them.
 */
val LuxGreen = Color(0xFF78D69B)
val LuxDanger = Color(0xFFB45C65)
/**
 * applySeldeVoPalette never reassigns this, so it keeps its initial value under every theme.
 */
var LuxLine by mutableStateOf(Color(0x1FFFFFFF))

// The same palette under the lowercase names that many screens import; reading them reads the
// state above, so those screens recolour too. (JvmName: the JVM getters would clash with those above.)
@get:JvmName("luxBg") val luxBg get() = LuxBg
@get:JvmName("luxPanel") val luxPanel get() = LuxPanel
@get:JvmName("luxPanel2") val luxPanel2 get() = LuxPanel2
@get:JvmName("luxText") val luxText get() = LuxText
@get:JvmName("luxMuted") val luxMuted get() = LuxMuted
@get:JvmName("luxGold") val luxGold get() = LuxGold
@get:JvmName("luxGreen") val luxGreen get() = LuxGreen
@get:JvmName("luxLine") val luxLine get() = LuxLine

/**
 * These strings are matched verbatim in applySeldeVoPalette; "Original Gold" has no branch and
 * takes the else defaults.
 */
val SeldeVoThemeNames = listOf(
    "Original Gold",
    "Netflix Style",
    "Monochrome",
    "Pink Luxe",
    "Cotton Candy",
    "Halloween",
    "Christmas",
    "Custom"
)

/**
 * Reads the palette state when called; onPrimary and error stay fixed whatever the theme.
 */
private fun scheme() = darkColorScheme(
    primary = LuxGold,
    onPrimary = Color(0xFF191714),
    secondary = LuxGoldBright,
    background = LuxBg,
    onBackground = LuxText,
    surface = LuxPanel,
    onSurface = LuxText,
    surfaceVariant = LuxPanel2,
    onSurfaceVariant = LuxMuted,
    error = LuxDanger
)

@Composable
fun SeldeVoTheme(content: @Composable () -> Unit) {
    // scheme() runs inside this composable, so a palette change rebuilds the scheme on
    // recomposition.
    MaterialTheme(colorScheme = scheme(), content = content)
}

// Parses a 6-digit hex color with optional leading '#', or returns the fallback.
private fun parseHexColor(value: String, fallback: Color): Color {
    return try {
        val hex = value.removePrefix("#")
        // Only six digits pass, so "#FFF" or an eight-digit ARGB string gives the fallback;
        // parseColor throws on non-hex characters, which the catch also turns into the fallback.
        if (hex.length == 6) Color(android.graphics.Color.parseColor("#$hex")) else fallback
    } catch (_: Exception) { fallback }
}

fun applySeldeVoPalette(settings: AppSettings) {
    // Each row holds background, panel, accent and bright accent in that order; unknown or empty
    // names fall to the else row.
    val palette = when (settings.colorTheme) {
        "Netflix Style" -> longArrayOf(0xFF080A0E, 0xFF171C24, 0xFFD52235, 0xFFFF6370)
        "Monochrome" -> longArrayOf(0xFF101318, 0xFF232B35, 0xFFE3E9F1, 0xFFFFFFFF)
        "Halloween" -> longArrayOf(0xFF0E1014, 0xFF26202A, 0xFFE8873A, 0xFFFFC67D)
        "Christmas" -> longArrayOf(0xFF0D1717, 0xFF1B302D, 0xFFCBA96D, 0xFFF0D5A0)
        "Pink Luxe" -> longArrayOf(0xFF110F17, 0xFF28202C, 0xFFDDA8B8, 0xFFFFD7DF)
        "Cotton Candy" -> longArrayOf(0xFF111829, 0xFF222D43, 0xFF82D9D2, 0xFFF6A9D0)
        "Custom" -> {
            LuxBg = parseHexColor(settings.customBackground, Color(0xFF090B10))
            // Adds 0.06 to each channel, capped at 1: red 0.5 becomes 0.56, red 0.98 becomes 1.0.
            LuxPanel = LuxBg.copy(red = (LuxBg.red + 0.06f).coerceAtMost(1f), green = (LuxBg.green + 0.06f).coerceAtMost(1f), blue = (LuxBg.blue + 0.06f).coerceAtMost(1f))
            LuxPanel2 = LuxPanel
            LuxGold = parseHexColor(settings.customAccent, Color(0xFFE8C38B))
            LuxGoldBright = parseHexColor(settings.customFocus, Color(0xFFF3D6AB))
            // Pure white gives 1.0, above 0.48, so text turns near-black; the default background
            // gives about 0.04, so text is white.
            val luminance = LuxBg.red * 0.2126f + LuxBg.green * 0.7152f + LuxBg.blue * 0.0722f
            LuxText = if (luminance > 0.48f) Color(0xFF121212) else Color.White
            LuxMuted = LuxText.copy(alpha = 0.7f)
            // Returns early so the shared assignments below don't overwrite the custom values.
            return
        }
        else -> longArrayOf(0xFF090B10, 0xFF13161D, 0xFFE8C38B, 0xFFF3D6AB)
    }
    LuxBg = Color(palette[0])
    LuxPanel = Color(palette[1])
    // Same colour as the panel at 94% opacity.
    LuxPanel2 = Color(palette[1]).copy(alpha = 0.94f)
    LuxGold = Color(palette[2])
    LuxGoldBright = Color(palette[3])
    LuxText = Color.White
    LuxMuted = Color(0xFFABB0BA)
}
