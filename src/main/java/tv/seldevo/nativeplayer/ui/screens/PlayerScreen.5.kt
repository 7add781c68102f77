package tv.seldevo.nativeplayer.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import tv.seldevo.nativeplayer.model.Category
import tv.seldevo.nativeplayer.ui.theme.LuxGold
import tv.seldevo.nativeplayer.ui.theme.LuxLine
import tv.seldevo.nativeplayer.ui.theme.LuxMuted

@Composable
private fun GroupListPanel(
    categories: List<Category>,
    selectedCategory: String?,
    onSelect: (String?) -> Unit,
    onClose: () -> Unit
) {
    val menuFocus = remember { FocusRequester() }
    val listState = rememberLazyListState()

    // Fila 0 = "todos"; las categorías empiezan en la fila 1.
    val selectedIndex = remember(categories, selectedCategory) {
        mutableStateOf<Int>(
            when (val sel = selectedCategory) {
                null -> 0
                else -> {
                    val idx = categories.indexOfFirst { it.id == sel }
                    // An unknown id falls back to row 0. For categories [A, B, C] with "B"
                    // selected, indexOfFirst gives 1, so the row is 2.
                    if (idx >= 0) idx + 1 else 0
                }
            }
        )
    }

    // The count includes row 0, so it is at least 1 even when categories is empty.
    val rowCount = 1 + categories.size

    // Focus + anclar posición al abrir: scrollToItem es inmediato (sin animación).
    //
    // key(categories.size, selectedCategory) — re-corre cuando cambia la lista o el
    // grupo activo, para anclar y enfocar el ítem activo.
    LaunchedEffect(categories.size, selectedCategory) {
        // This recomputes the row for the current list, because this effect is keyed on
        // categories.size while the state above is keyed on the list itself.
        selectedIndex.value = when (val sel = selectedCategory) {
            null -> 0
            else -> categories.indexOfFirst { it.id == sel }.let { if (it >= 0) it + 1 else 0 }
        }
        if (rowCount > 0) {
            listState.scrollToItem(
                index = selectedIndex.value.coerceIn(0, rowCount - 1)
            )
        }
        // The short wait lets layout attach menuFocus first. requestFocus throws if the requester
        // is not attached, and runCatching keeps that from ending the effect.
        delay(50)
        runCatching { menuFocus.requestFocus() }
    }

    // Solo desplaza si la fila seleccionada no está visible.
    LaunchedEffect(selectedIndex.value, rowCount) {
        if (rowCount <= 0) return@LaunchedEffect
        val layout = listState.layoutInfo
        val visIndex = layout.visibleItemsInfo
        // Before the first layout visibleItemsInfo is empty, so the list scrolls anyway.
        if (visIndex.isEmpty() ||
            selectedIndex.value < visIndex.first().index ||
            selectedIndex.value > visIndex.last().index
        ) {
            listState.animateScrollToItem(
                index = selectedIndex.value.coerceIn(0, rowCount - 1)
            )
        }
    }

    // Up, Down, Enter and Center are consumed on both key down and key up, but act only on key
    // down, so neither half reaches parent handlers. Other keys such as Right and Back return
    // false and pass through. The handler reads selectedIndex.value when each key arrives.
    val menuKey = remember(selectedIndex, rowCount, onSelect, categories) {
        { event: KeyEvent ->
            val consumed = event.key in setOf(
                Key.DirectionUp, Key.DirectionDown,
                Key.Enter, Key.DirectionCenter
            )
            if (consumed) {
                if (event.type == KeyEventType.KeyDown) {
                    when (event.key) {
                        // Movement is clamped to 0..rowCount-1 and does not wrap.
                        Key.DirectionUp -> selectedIndex.value =
                            (selectedIndex.value - 1).coerceAtLeast(0)
                        Key.DirectionDown -> selectedIndex.value =
                            (selectedIndex.value + 1).coerceAtMost((rowCount - 1).coerceAtLeast(0))
                        Key.Enter, Key.DirectionCenter -> when (val idx = selectedIndex.value) {
                            // Row 0 selects all groups and is reported as null.
                            0 -> onSelect(null)
                            else -> categories.getOrNull(idx - 1)?.let { onSelect(it.id) }
                        }
                    }
                }
                true
            } else {
                false
            }
        }
    }

    Column(
        modifier = Modifier
            .fillMaxHeight()
            .width(330.dp)
            .background(Color(0xF2_0A_0F_14))
            .border(1.dp, LuxLine)
            .focusRequester(menuFocus)
            .focusable()
            .onPreviewKeyEvent(menuKey)
            .padding(14.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = "GROUPS",
            color = LuxGold,
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 1.4.sp
        )
        Text(
            text = "↑ / ↓ browse • OK selects • RIGHT channels • BACK closes",
            color = LuxMuted,
            fontSize = 9.sp,
            modifier = Modifier.padding(top = 2.dp, bottom = 10.dp)
        )

        LazyColumn(
            state = listState,
            verticalArrangement = Arrangement.spacedBy(4.dp),
            modifier = Modifier.weight(1f)
        ) {
            groupListContent(
                categories = categories,
                selectedCategory = selectedCategory,
                selectedIndex = selectedIndex,
                onSelect = onSelect,
                scope = this
            )
        }

        Spacer(Modifier.height(8.dp))
        Text("BACK • CLOSE", color = LuxMuted, fontSize = 9.sp, fontWeight = FontWeight.Bold)
    }
}
