package tv.seldevo.nativeplayer.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import tv.seldevo.nativeplayer.model.Category
import tv.seldevo.nativeplayer.ui.theme.LuxGold
import tv.seldevo.nativeplayer.ui.theme.LuxMuted
import tv.seldevo.nativeplayer.ui.theme.LuxText

private fun groupListPanelIndexGet(
    selectedIndexDelegate: MutableState<Int>,
) = selectedIndexDelegate.value

private fun groupListPanelIndexSet(
    selectedIndexDelegate: MutableState<Int>,
    value: Int,
) {
    selectedIndexDelegate.value = value
}

// Fills the group list: a leading "all" entry followed by one row per category, keyed by id.
private fun groupListPanelItems(
    categories: List<Category>,
    selectedCategory: String,
    selectedIndexDelegate: MutableState<Int>,
    onSelect: (Int) -> Unit,
    lazyColumn: androidx.compose.foundation.lazy.LazyListScope,
) {
    lazyColumn.item {
        // An empty selected category means no filter, so "All" shows as active.
        GroupListRow(name = "All", active = selectedCategory.isEmpty(), selected = selectedIndexDelegate.value == 0) {
            selectedIndexDelegate.value = 0
            // -1 means "All". Category rows pass their list index, not their row position.
            onSelect(-1)
        }
    }
    // Lazy list keys must be unique, so duplicate category ids would throw. Active is matched by
    // name, so every category with the selected name is drawn active.
    lazyColumn.itemsIndexed(categories, key = { _, item -> item.id }) { index, item ->
        GroupListRow(name = item.name, active = item.name == selectedCategory, selected = selectedIndexDelegate.value == index + 1) {
            // Row positions are one ahead of category indices because row 0 is "All". For example,
            // category index 2 is row 3.
            selectedIndexDelegate.value = index + 1
            onSelect(index)
        }
    }
}

/**
 * Only the selected row gets the gold border. The active row shares the fill and bright text, so
 * the two states stay distinguishable.
 */
@Composable
private fun GroupListRow(
    name: String,
    active: Boolean,
    selected: Boolean,
    onClick: () -> Unit,
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(
                color = if (selected || active) Color(0xFF21303C) else Color.Transparent,
                shape = RoundedCornerShape(8.dp),
            )
            .border(1.dp, if (selected) LuxGold else Color.Transparent, RoundedCornerShape(8.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 10.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        Text(name, color = if (selected || active) LuxText else LuxMuted, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}
