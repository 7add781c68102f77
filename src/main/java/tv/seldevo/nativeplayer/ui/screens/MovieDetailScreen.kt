/*
 * Draws the detail page for one movie over a dark full-screen background: a faded backdrop, the
 * poster, title, a metadata line, the plot, credits and three buttons. Nothing is drawn while
 * detail is null. Sizes shrink when the available height is under 650dp. Focus goes to the play
 * button whenever movie.id changes. The three callbacks are passed straight to the buttons, while
 * isFavorite and resumePositionMs only choose button labels.
 */
package tv.seldevo.nativeplayer.ui.screens

import tv.seldevo.nativeplayer.ui.theme.LuxLine
import tv.seldevo.nativeplayer.ui.theme.luxGold
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import tv.seldevo.nativeplayer.model.MovieDetail
import tv.seldevo.nativeplayer.ui.components.LuxButton
import tv.seldevo.nativeplayer.ui.theme.LuxGold
import tv.seldevo.nativeplayer.ui.theme.LuxMuted
import tv.seldevo.nativeplayer.ui.theme.LuxPanel2
import tv.seldevo.nativeplayer.ui.theme.LuxText

@Composable
fun MovieDetailScreen(
    detail: MovieDetail?,
    isFavorite: Boolean,
    resumePositionMs: Long,
    onBack: () -> Unit,
    onFavorite: () -> Unit,
    onPlay: () -> Unit
) {
    // Returning before anything is emitted means a null detail shows no background and requests no
    // focus.
    if (detail == null) return
    val movie = detail.movie
    // Keyed on movie.id, like the LaunchedEffect below, so opening a different movie gets a fresh
    // requester and focus moves again.
    val initialFocus = remember(movie.id) { FocusRequester() }

    BoxWithConstraints(Modifier.fillMaxSize().background(Color(0xFF090B10))) {
        // In here, so it runs once the button it focuses is composed (at layout, in this box).
        LaunchedEffect(movie.id) { initialFocus.requestFocus() }
        // The same compact breakpoint and backdrop treatment as the series detail screen.
        val compact = maxHeight < 650.dp
        // For example, a maxHeight of 600dp is compact, giving a 188dp backdrop and a 150dp
        // poster.
        val backdropHeight = if (compact) 188.dp else 212.dp
        val posterWidth = if (compact) 150.dp else 176.dp
        // A blank backdrop falls back to the poster image. If both are blank, no image is drawn
        // and only the gradient remains.
        val background = detail.backdrop.ifBlank { movie.image }
        if (background.isNotBlank()) AsyncImage(background, movie.name, Modifier.fillMaxWidth().height(backdropHeight), contentScale = ContentScale.Crop, alpha = .38f)
        // Drawn after the image so it sits on top. It is 18dp taller and runs from a translucent
        // to an opaque page colour, so the backdrop fades into the page.
        Box(Modifier.fillMaxWidth().height(backdropHeight + 18.dp).background(Brush.verticalGradient(listOf(Color(0x44090B10), Color(0xFF090B10)))))

        Row(Modifier.fillMaxSize().padding(horizontal = 30.dp, vertical = 24.dp), horizontalArrangement = Arrangement.spacedBy(24.dp), verticalAlignment = Alignment.Top) {
            // A 2:3 ratio turns a 150dp width into 225dp of height. The panel colour shows while
            // the image is loading or missing.
            Box(Modifier.width(posterWidth).aspectRatio(2f / 3f).background(LuxPanel2, RoundedCornerShape(16.dp)).border(1.dp, LuxLine, RoundedCornerShape(16.dp))) {
                AsyncImage(movie.image, movie.name, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            }
            // Takes the row's remaining width after the poster and the 24dp gap.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text("MOVIE", color = LuxGold, fontSize = 10.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.8.sp)
                Text(movie.name, color = LuxText, fontSize = if (compact) 25.sp else 28.sp, fontWeight = FontWeight.SemiBold, lineHeight = if (compact) 28.sp else 31.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                // The year is the first four characters of releaseDate, falling back to the movie's
                // year. Blank parts are dropped before joining.
                val metaParts = listOf(detail.releaseDate.take(4).ifBlank { movie.year }, detail.duration, detail.genre, detail.rating.takeIf { it.isNotBlank() }?.let { "★ $it" }.orEmpty()).filter { it.isNotBlank() }.joinToString("   •   ")
                // Every part may be blank, which leaves an empty string and no row.
                if (metaParts.isNotBlank()) Text(metaParts, color = luxGold, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                if (detail.plot.isNotBlank()) Text(detail.plot, color = LuxText.copy(alpha = .86f), fontSize = 13.sp, lineHeight = 19.sp, maxLines = if (compact) 4 else 6, overflow = TextOverflow.Ellipsis, modifier = Modifier.fillMaxWidth(.92f))
                if (detail.director.isNotBlank()) Text("Director  ${detail.director}", color = LuxMuted, fontSize = 10.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                if (detail.cast.isNotBlank()) Text("Cast  ${detail.cast}", color = LuxMuted, fontSize = 10.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Row(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // A saved position plays on from there; the player starts at it.
                    LuxButton(if (resumePositionMs > 0L) "RESUME  ▶" else "PLAY  ▶", onPlay, primary = true, focusRequester = initialFocus)
                    // The same onFavorite is passed whatever isFavorite is.
                    LuxButton(if (isFavorite) "MY LIST" else "ADD TO MY LIST", onFavorite)
                    LuxButton("BACK", onBack)
                }
            }
        }
    }
}
