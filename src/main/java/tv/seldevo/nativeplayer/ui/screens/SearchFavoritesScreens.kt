/*
 * Two stateless Compose screens with the same layout: a small gold label, a large title, an
 * optional empty-state hint and an adaptive grid of poster cards. SearchScreen adds a text field,
 * but the query and the results are both passed in by the caller, so filtering happens outside
 * this file. In both screens, tapping a card hands its entry to onEntry.
 */
package tv.seldevo.nativeplayer.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import tv.seldevo.nativeplayer.model.MediaEntry
import tv.seldevo.nativeplayer.ui.components.PosterCard
import tv.seldevo.nativeplayer.ui.theme.LuxGold
import tv.seldevo.nativeplayer.ui.theme.LuxLine
import tv.seldevo.nativeplayer.ui.theme.LuxMuted
import tv.seldevo.nativeplayer.ui.theme.LuxText

/**
 * Typing calls onQuery with the new text. The field only shows the edit once the caller recomposes
 * this screen with the updated query and matching results.
 */
@Composable
fun SearchScreen(
    query: String,
    results: List<MediaEntry>,
    onQuery: (String) -> Unit,
    onEntry: (MediaEntry) -> Unit
) {
    Column(Modifier.fillMaxSize().padding(26.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text("SEARCH", color = LuxGold, fontSize = 10.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.8.sp)
        Text("Find something", color = LuxText, fontSize = 32.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(14.dp))
        // Takes 72% of the padded column's width, so the field does not stretch across the whole
        // screen.
        OutlinedTextField(
            value = query,
            onValueChange = onQuery,
            singleLine = true,
            modifier = Modifier.fillMaxWidth(0.72f),
            placeholder = { Text("Search") },
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = LuxText,
                unfocusedTextColor = LuxText,
                cursorColor = LuxGold,
                focusedBorderColor = LuxGold,
                unfocusedBorderColor = LuxLine
            )
        )
        Spacer(Modifier.height(18.dp))
        // The hint appears only when the user has typed something non-blank and nothing matched. A
        // blank or whitespace-only query with no results shows just the empty grid.
        if (query.isNotBlank() && results.isEmpty()) {
            Text("No matches yet. Browse a content section first so SeldeVo can index it.", color = LuxMuted)
        }
        // Adaptive(145.dp) fits as many columns of at least 145dp as the width allows. At 800dp
        // with 12dp gaps, (800+12)/(145+12) rounds down to 5 columns.
        LazyVerticalGrid(
            columns = GridCells.Adaptive(145.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // The key joins type and id, so entries of different types can share an id. Each
            // type:id pair must still be unique in results, because lazy grid keys may not repeat.
            items(results, key = { "${it.type}:${it.id}" }) { entry ->
                PosterCard(entry, { onEntry(entry) })
            }
        }
    }
}

@Composable
fun FavoritesScreen(favorites: List<MediaEntry>, onEntry: (MediaEntry) -> Unit) {
    // Unlike search, the empty hint here depends only on the list being empty.
    Column(Modifier.fillMaxSize().padding(26.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text("MY TV", color = LuxGold, fontSize = 10.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.8.sp)
        Text("Favorites", color = LuxText, fontSize = 32.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(16.dp))
        if (favorites.isEmpty()) {
            Text("Channels, movies and series added to My List will appear here.", color = LuxMuted)
        }
        LazyVerticalGrid(
            columns = GridCells.Adaptive(145.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // The same key rule applies: favorites must not contain two entries with the same type
            // and id.
            items(favorites, key = { "${it.type}:${it.id}" }) { entry ->
                PosterCard(entry, { onEntry(entry) })
            }
        }
    }
}
