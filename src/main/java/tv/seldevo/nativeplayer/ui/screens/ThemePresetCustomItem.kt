/*
 * Draws one focusable, clickable row for a lazy list. The instance holds a selection callback and
 * a shared open flag, and each composition of invoke keeps its own focus state to pick the border.
 * Activating the row passes "Custom" to the callback and then sets the flag to false.
 */
package tv.seldevo.nativeplayer.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** "CUSTOM COLORS" row of the theme preset menu; chooses "Custom" via [onChoose] and closes the menu. */
internal class ThemePresetCustomItem(
    private val onChoose: (String) -> Unit,
    private val openState: MutableState<Boolean>,
) {
    /**
     * As an operator, an instance can be called like a function, passing the item scope.
     */
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
            // Remembered per row composition and starts false, so the row shows the thin grey
            // border until it gains focus.
            var customFocused by remember { mutableStateOf(false) }
            // onFocusChanged sits ahead of the focus targets after it, so it reports their state,
            // and padding comes last so the text stays inside the background and border.
            Text(
                "CUSTOM COLORS  →",
                modifier = Modifier.fillMaxWidth()
                    .background(Color(0xFF263245), RoundedCornerShape(10.dp))
                    .border(if (customFocused) 3.dp else 1.dp,
                        if (customFocused) Color.White else Color(0xFF526174),
                        RoundedCornerShape(10.dp))
                    .onFocusChanged { customFocused = it.isFocused }
                    .clickable(
                        onClick = remember(onChoose) {
                            {
                                // The lambda is kept until onChoose changes.
                                onChoose("Custom")
                                // Runs after onChoose, so the callback sees the menu still open.
                                openState.value = false
                            }
                        },
                    )
                    .focusable()
                    .padding(15.dp),
                color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold,
            )
    }
}
