/*
 * Renders a TV catalog screen: a category side panel, a hero banner for the focused title, search,
 * refresh and sort controls, and a poster grid. The shown list is worked out in two steps. A
 * background search over `searchEntries` replaces `entries` while the term is not blank, and the
 * result is then sorted by the chosen mode. The sort mode is saved per screen title in shared
 * preferences. Focus moving across posters updates `featured`, and after a short pause that value
 * is copied to `spotlight`, which the hero shows.
 */
package tv.seldevo.nativeplayer.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import tv.seldevo.nativeplayer.model.Category
import tv.seldevo.nativeplayer.model.MediaEntry
import tv.seldevo.nativeplayer.ui.theme.luxGold
import tv.seldevo.nativeplayer.ui.theme.luxLine
import tv.seldevo.nativeplayer.ui.theme.luxMuted
import tv.seldevo.nativeplayer.ui.theme.luxPanel
import tv.seldevo.nativeplayer.ui.theme.luxText

/**
 * Each pair is a stored sort key and its menu label. The key is what gets saved in preferences and
 * matched by the `when` in the sort effect.
 */
private val catalogSortOptions = listOf(
    "recent" to "Recently Added",
    "az" to "Title: A–Z",
    "za" to "Title: Z–A",
    "yearnew" to "Year: Newest First",
    "yearold" to "Year: Oldest First",
    "rating" to "Highest Rated",
)

/**
 * Matches the first four-digit 19xx or 20xx run anywhere in the text. For example, "2019-05-01"
 * gives "2019", while "1850" gives no match.
 */
private val catalogYearPattern = Regex("(?:19|20)\\d{2}")
/**
 * Only matches a year in parentheses, so "Heat (1995)" matches but "Heat 1995" does not.
 */
private val catalogTitleYearPattern = Regex("\\((?:19|20)\\d{2}\\)")

/**
 * Catalog screen with a category list, search, a persisted sort choice and a poster grid. Category
 * choice, entry opening and refresh are left to the caller's callbacks.
 */
@Composable
fun CatalogScreen(
    title: String,
    eyebrow: String,
    categories: List<Category>,
    selectedCategory: String?,
    entries: List<MediaEntry>,
    searchEntries: List<MediaEntry>,
    refreshStatus: String,
    onRefresh: () -> Unit,
    onCategory: (String?) -> Unit,
    onEntry: (MediaEntry) -> Unit,
) {
    val context = LocalContext.current
    val sortPrefs = remember(context) { context.getSharedPreferences("seldevo_catalog_sort", 0) }
    // Each title gets its own saved sort. For example, title "Movies" uses key "sort_movies".
    val sortPrefKey = remember(title) { "sort_${title.lowercase()}" }
    // Keyed on the preference key, so switching to another title reloads that title's saved mode.
    // It falls back to "recent" when nothing is stored.
    var sortMode by remember(sortPrefKey) {
        mutableStateOf(sortPrefs.getString(sortPrefKey, "recent") ?: "recent")
    }
    var sortExpanded by remember { mutableStateOf(false) }
    // `rememberSaveable` keyed on title keeps the search open and its text across recreation, but
    // resets them when the title changes.
    var searchActive by rememberSaveable(title) { mutableStateOf(false) }
    var searchTerm by rememberSaveable(title) { mutableStateOf("") }
    // Uses `isNotBlank`, so a term of only spaces still shows the normal category entries.
    val searching = searchTerm.isNotBlank()

    // Run the cached-library search off the UI thread, only when the search term or source
    // library changes.
    var searchMatches by remember { mutableStateOf<List<MediaEntry>>(emptyList()) }
    // A new keystroke restarts this effect. Because `withContext` rethrows on cancellation, a
    // stale filter result is never assigned.
    LaunchedEffect(searchEntries, searchTerm) {
        searchMatches = if (searching) withContext(Dispatchers.Default) {
            // The term is trimmed before matching, so "  star " matches "Star Wars"
            // case-insensitively.
            val query = searchTerm.trim()
            searchEntries.filter { it.name.contains(query, ignoreCase = true) }
        } else emptyList()
    }
    val displayedEntries = if (searching) searchMatches else entries

    // Sort off the UI thread; the previous sorted list stays visible while the next one builds.
    var sortedEntries by remember { mutableStateOf<List<MediaEntry>>(emptyList()) }
    LaunchedEffect(displayedEntries, sortMode) {
        sortedEntries = withContext(Dispatchers.Default) {
            // All sorts are stable, so ties keep their incoming order. "recent" and any unknown
            // stored key leave the list exactly as given.
            when (sortMode) {
                "az" -> displayedEntries.sortedBy { it.name.lowercase() }
                "za" -> displayedEntries.sortedByDescending { it.name.lowercase() }
                "yearnew" -> displayedEntries.sortedByDescending { extractCatalogYear(it.year, it.name) }
                "yearold" -> displayedEntries.sortedBy { extractCatalogYear(it.year, it.name).takeIf { year -> year > 0 } ?: Int.MAX_VALUE }
                "rating" -> displayedEntries.sortedByDescending { parseCatalogRating(it.rating) }
                else -> displayedEntries
            }
        }
    }
    // Both values reset to the first sorted entry whenever the sorted list changes, so the hero
    // shows the top title before anything is focused.
    var featured by remember(sortedEntries) { mutableStateOf(sortedEntries.firstOrNull()) }
    var spotlight by remember(sortedEntries) { mutableStateOf(sortedEntries.firstOrNull()) }
    // Fast focus moves keep restarting this effect, so `spotlight` only follows `featured` once
    // focus rests for 90 ms. This keeps the hero image from reloading for every poster passed.
    LaunchedEffect(featured?.id) { delay(90); spotlight = featured }

    Row(Modifier.fillMaxSize().padding(16.dp), Arrangement.spacedBy(14.dp), Alignment.Top) {
        Column(
            Modifier.width(176.dp).fillMaxHeight()
                .background(luxPanel, RoundedCornerShape(16.dp))
                .border(1.dp, luxLine, RoundedCornerShape(16.dp))
                .padding(9.dp),
            Arrangement.Top, Alignment.Start,
        ) {
            // Fixed 176 dp side panel. The "All" row below sends null to clear the category
            // filter.
            Text("$eyebrow GROUPS", Modifier.padding(7.dp), color = luxGold, fontSize = 9.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.3.sp)
            CatalogCategoryRow("All", selectedCategory == null) { onCategory(null) }
            // Rows are keyed by category id, so list updates keep each row's focus state attached
            // to the right category.
            LazyColumn { items(categories, key = { it.id }) { category ->
                CatalogCategoryRow(category.name, selectedCategory == category.id) { onCategory(category.id) }
            } }
        }

        Column(Modifier.weight(1f).fillMaxHeight(), Arrangement.Top, Alignment.Start) {
            // The count is the displayed list size, so during a search it shows the number of
            // matches rather than the category size.
            CatalogHero(title, eyebrow, spotlight, displayedEntries.size)
            Spacer(Modifier.height(5.dp))

            // Search, Refresh and Sort controls.
            Row(Modifier.fillMaxWidth().height(40.dp), Arrangement.spacedBy(7.dp), Alignment.CenterVertically) {
                // The button only shows while search is closed and the term is blank. Once the
                // user types, the field stays visible until × clears the term and closes search
                // together.
                if (!searchActive && searchTerm.isBlank()) {
                    OutlinedButton(onClick = { searchActive = true }, modifier = Modifier.weight(1f)) {
                        Text("⌕  Search $title", fontSize = 11.sp)
                    }
                } else {
                    OutlinedTextField(
                        value = searchTerm,
                        onValueChange = { searchTerm = it },
                        modifier = Modifier.weight(1f).height(52.dp),
                        singleLine = true,
                        placeholder = { Text("Search all $title", fontSize = 12.sp) },
                    )
                    TextButton(onClick = { searchTerm = ""; searchActive = false }) { Text("×", fontSize = 12.sp) }
                }

                // Refresh is disabled and relabelled whenever the status text starts with
                // "Updating", so a second refresh can't be started from here during an update.
                OutlinedButton(
                    onClick = onRefresh,
                    enabled = !refreshStatus.startsWith("Updating"),
                ) {
                    Text(if (refreshStatus.startsWith("Updating")) "Refreshing…" else "↻ Refresh", fontSize = 11.sp)
                }

                Box {
                    var sortFocused by remember { mutableStateOf(false) }
                    // Highlighted when it has focus or its menu is open. A click opens the
                    // dropdown anchored to the enclosing Box.
                    Box(
                        Modifier
                            .background(if (sortFocused || sortExpanded) Color(0x22E8C38B) else luxPanel, RoundedCornerShape(8.dp))
                            .border(1.dp, if (sortFocused || sortExpanded) luxGold else luxLine, RoundedCornerShape(8.dp))
                            .onFocusChanged { sortFocused = it.isFocused }
                            .clickable { sortExpanded = true }
                            .padding(horizontal = 10.dp, vertical = 9.dp),
                    ) {
                        // An unknown stored key shows "Recently Added", which matches the sort
                        // effect leaving such lists unsorted.
                        Text(
                            "${catalogSortOptions.firstOrNull { it.first == sortMode }?.second ?: "Recently Added"} ▾",
                            color = luxText, fontSize = 10.sp,
                        )
                    }
                    DropdownMenu(
                        expanded = sortExpanded,
                        onDismissRequest = { sortExpanded = false },
                        modifier = Modifier.background(luxPanel),
                    ) {
                        // Picking an option closes the menu, updates the mode (which restarts the
                        // sort effect) and saves it with `apply()`, which writes in the
                        // background.
                        catalogSortOptions.forEach { (value, label) ->
                            DropdownMenuItem(
                                text = { Text(label, color = if (value == sortMode) luxGold else luxText) },
                                onClick = {
                                    sortExpanded = false
                                    sortMode = value
                                    sortPrefs.edit().putString(sortPrefKey, value).apply()
                                },
                            )
                        }
                    }
                }
            }

            // Any status other than exactly "Ready" is shown, trimmed to one line.
            if (refreshStatus != "Ready") {
                // Keep diagnostics on a single line.
                Text(
                    refreshStatus,
                    color = luxMuted,
                    fontSize = 10.sp,
                    maxLines = 1,
                )
            }

            Spacer(Modifier.height(5.dp))
            // The empty check uses the displayed list, not the sorted one. Search takes priority
            // over the category message, and with neither the screen reports that loading is still
            // in progress.
            if (displayedEntries.isEmpty()) {
                Text(
                    when {
                        searching -> "No matches found in the cached $title library. Try Refresh Library."
                        selectedCategory != null -> "Nothing returned for this category."
                        else -> "Loading the complete provider $title library…"
                    },
                    modifier = Modifier.padding(20.dp),
                    color = luxMuted,
                )
            } else {
                LazyVerticalGrid(
                    columns = GridCells.Adaptive(minSize = 116.dp),
                    verticalArrangement = Arrangement.spacedBy(7.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // The key joins type and id, so two entries of different types with the same
                    // id don't clash in the grid. Focusing a poster sets `featured`, which drives
                    // the hero after the debounce.
                    items(sortedEntries, key = { "${it.type}:${it.id}" }) { entry ->
                        CompactCatalogPoster(entry, { onEntry(entry) }, { featured = entry })
                    }
                }
            }
        }
    }
}


/**
 * Banner that shows the spotlight entry's name, metadata and plot over a faded backdrop. With no
 * entry, it falls back to the screen title and a browsing hint.
 */
@Composable
private fun CatalogHero(title: String, eyebrow: String, entry: MediaEntry?, count: Int) {
    Box(
        Modifier.fillMaxWidth().height(82.dp)
            .background(Brush.horizontalGradient(listOf(Color(0xFF18222B), Color(0xFF10161D))),
                RoundedCornerShape(16.dp))
            .border(1.dp, luxLine, RoundedCornerShape(16.dp)),
    ) {
        // The backdrop is only drawn for an entry with a non-blank image URL. Otherwise the banner
        // keeps its plain gradient.
        if (entry != null && !entry.image.isNullOrBlank()) {
            AsyncImage(entry.image, entry.name, Modifier.align(Alignment.CenterEnd).width(170.dp).fillMaxHeight(),
                contentScale = ContentScale.Crop, alpha = 0.38f)
            // The gradient is 200 dp wide, wider than the 170 dp image, so it fades the image's
            // left edge into the banner colour.
            Box(
                Modifier.align(Alignment.CenterEnd).width(200.dp).fillMaxHeight()
                    .background(Brush.horizontalGradient(listOf(Color(0xFF121920), Color.Transparent))),
            )
        }
        Column(
            Modifier.fillMaxHeight().padding(horizontal = 12.dp, vertical = 5.dp),
            Arrangement.Center,
            Alignment.Start,
        ) {
            // Limited to 75% of the width so the count stays clear of most of the backdrop image.
            Row(Modifier.fillMaxWidth(0.75f), Arrangement.SpaceBetween, Alignment.Top) {
                Text(eyebrow, color = luxGold, fontSize = 9.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.4.sp)
                Text("$count titles", color = luxMuted, fontSize = 9.sp)
            }
            Text(
                entry?.name ?: title, color = luxText, fontSize = 19.sp,
                fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            // Joins the year and a starred rating, dropping blanks. For example, year "2010" and
            // rating "7.5" give "2010  •  ★ 7.5", and a blank rating gives just "2010".
            val meta = entry?.let { listOf(it.year, it.rating.takeIf(String::isNotBlank)?.let { r -> "★ $r" } ?: "")
                .filter(String::isNotBlank).joinToString("  •  ") }.orEmpty()
            if (meta.isNotBlank()) Text(meta, color = luxGold, fontSize = 10.sp)
            // With no entry or a blank plot, a usage hint is shown in its place.
            if (!entry?.plot.isNullOrBlank()) {
                Text(
                    entry?.plot.orEmpty(),
                    Modifier.fillMaxWidth(0.68f),
                    color = luxMuted,
                    fontSize = 10.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            } else {
                Text("Browse $title. Press OK on a title for details.", Modifier.padding(top = 5.dp), color = luxMuted, fontSize = 10.sp)
            }
        }
    }
}

/**
 * Side-panel row, highlighted when selected or focused but outlined only when focused.
 * `onFocusChanged` comes before `focusable` so it sees this row's focus changes.
 */
@Composable private fun CatalogCategoryRow(name: String, selected: Boolean, onClick: () -> Unit) {
    var focused by remember { mutableStateOf(false) }
    Box(
        Modifier.fillMaxWidth()
            .background(if (selected || focused) Color(0x22E8C38B) else Color.Transparent, RoundedCornerShape(9.dp))
            .border(1.dp, if (focused) luxGold else Color.Transparent, RoundedCornerShape(9.dp))
            .onFocusChanged { focused = it.isFocused }.focusable().clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 9.dp),
    ) {
        Text(name, color = if (selected || focused) luxText else luxMuted, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

// Prefers a year from the metadata, then a "(YYYY)" suffix in the title; 0 when neither is found.
private fun extractCatalogYear(year: String, name: String): Int {
    // For example, metadata "2019-05-01" gives 2019. Metadata without a 19xx/20xx run gives null,
    // and the title is tried next.
    val fromMetadata = catalogYearPattern.find(year)?.value?.toIntOrNull()
    // Strips the parentheses from a match like "(1995)" before parsing, giving 1995.
    val fromTitle = catalogTitleYearPattern.find(name)?.value?.trim('(', ')')?.toIntOrNull()
    return fromMetadata ?: fromTitle ?: 0
}

private fun parseCatalogRating(raw: String): Double =
    // Returns -1.0 when the value holds no number.
    Regex("[0-9]+(?:\\.[0-9]+)?").find(raw)?.value?.toDoubleOrNull() ?: -1.0

/**
 * Grid poster with a taller gold border on focus. Gaining focus also calls `onFocus`, which the
 * catalog screen uses to set the featured entry.
 */
@Composable private fun CompactCatalogPoster(entry: MediaEntry, onClick: () -> Unit, onFocus: () -> Unit) {
    var focused by remember { mutableStateOf(false) }
    Column(
        Modifier.fillMaxWidth()
            .background(if (focused) Color(0xFF26323D) else luxPanel, RoundedCornerShape(9.dp))
            .border(if (focused) 2.dp else 1.dp, if (focused) luxGold else luxLine, RoundedCornerShape(9.dp))
            .onFocusChanged { focused = it.isFocused; if (it.isFocused) onFocus() }
            .focusable().clickable(onClick = onClick),
    ) {
        // A blank image URL is passed as null instead of the empty string, so the image loader has
        // no model to request.
        AsyncImage(
            model = entry.image.takeUnless(String::isBlank),
            contentDescription = entry.name,
            modifier = Modifier.fillMaxWidth().height(110.dp),
            contentScale = ContentScale.Crop,
        )
        // Long names are cut to one line with an ellipsis so every grid cell keeps the same
        // height.
        Text(entry.name, Modifier.padding(horizontal = 5.dp, vertical = 4.dp), color = luxText, fontSize = 10.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}
