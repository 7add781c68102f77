package tv.seldevo.nativeplayer.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import tv.seldevo.nativeplayer.model.MediaEntry
import tv.seldevo.nativeplayer.ui.theme.LuxGold
import tv.seldevo.nativeplayer.ui.theme.LuxLine
import tv.seldevo.nativeplayer.ui.theme.LuxMuted
import tv.seldevo.nativeplayer.ui.theme.LuxText

// Content of the LiveControlHud action row: fixed action tiles, up to six recent channels, then close.
private fun LazyListScope.liveControlRow(
    recentChannels: List<MediaEntry>,
    onGuide: () -> Unit,
    firstAction: FocusRequester,
    onHistory: () -> Unit,
    isFavorite: Boolean,
    onFavorite: () -> Unit,
    onSearch: () -> Unit,
    onReport: () -> Unit,
    onSettings: () -> Unit,
    current: MediaEntry?,
    onSelect: (MediaEntry) -> Unit,
    onClose: () -> Unit
) {
    // The guide tile is the only item given firstAction, so that requester can reach nothing else
    // in this row.
    item {
        liveControlGuideTile(onGuide = onGuide, firstAction = firstAction)
    }
    item {
        liveControlHistoryTile(onHistory = onHistory)
    }
    item {
        liveControlFavoriteTile(
            isFavorite = isFavorite,
            onFavorite = onFavorite,
        )
    }
    item {
        liveControlSearchTile(onSearch = onSearch)
    }
    item {
        liveControlReportTile(onReport = onReport)
    }
    item {
        liveControlSettingsTile(onSettings = onSettings)
    }
    // Caps the row at six channels. A shorter or empty list just shows fewer channel tiles, and
    // the close tile then follows the settings tile directly.
    val visibleChannels = recentChannels.take(6)
    // Keys must be unique among the visible channels: two entries with the same id in the first
    // six give the list a duplicate key, which Compose rejects. The fixed tiles and close tile use
    // default keys.
    items(
        visibleChannels,
        key = { "hud:${it.id}" },
    ) { channel ->
        liveControlChannelContent(
            channel = channel,
            current = current,
            onSelect = onSelect,
        )
    }
    item {
        liveControlCloseTile(onClose = onClose)
    }
}

/**
 * Fixed 118x76 dp tile. Focus, not pressing, switches its colours and border to the gold
 * highlight.
 */
@Composable
private fun ControlTile(
    symbol: String,
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Kept per tile in remember, so focus highlighting survives recomposition but resets if the
    // tile leaves composition.
    var focused by remember { mutableStateOf(false) }
    Column(
        modifier = modifier
            .width(118.dp)
            .height(76.dp)
            .background(
                if (focused) Color(0xFF304451) else Color(0xFF1B252E),
                RoundedCornerShape(10.dp),
            )
            .border(1.dp, if (focused) LuxGold else LuxLine, RoundedCornerShape(10.dp))
            .onFocusChanged { focused = it.isFocused }
            .focusable()
            .clickable(onClick = onClick)
            .padding(10.dp),
        verticalArrangement = Arrangement.SpaceBetween,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = symbol,
            color = if (focused) LuxGold else LuxText,
            fontSize = 21.sp,
            fontWeight = FontWeight.Bold,
        )
        Text(
            text = label,
            color = if (focused) LuxText else LuxMuted,
            fontSize = 9.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
        )
    }
}
