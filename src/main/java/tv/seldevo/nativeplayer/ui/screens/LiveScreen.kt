package tv.seldevo.nativeplayer.ui.screens

import tv.seldevo.nativeplayer.ui.theme.LuxGold
import tv.seldevo.nativeplayer.ui.theme.LuxLine
import tv.seldevo.nativeplayer.ui.theme.LuxMuted
import tv.seldevo.nativeplayer.ui.theme.LuxPanel2
import tv.seldevo.nativeplayer.ui.theme.LuxText
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import tv.seldevo.nativeplayer.AppScreen
import tv.seldevo.nativeplayer.model.AppSettings
import tv.seldevo.nativeplayer.model.Category
import tv.seldevo.nativeplayer.model.EpgProgram
import tv.seldevo.nativeplayer.model.MediaEntry
import tv.seldevo.nativeplayer.ui.components.LuxButton
import tv.seldevo.nativeplayer.ui.components.VideoSurface
import tv.seldevo.nativeplayer.ui.theme.luxMuted
import tv.seldevo.nativeplayer.ui.theme.LuxPanel

// One minute of guide time is this wide, so a half-hour slot takes 120 dp.
private val GuideDpPerMinute = 4.dp

// The order choices of a guide list, as the TV Guide order setting names them.
private val guideSortOptions = listOf("Provider", "A-Z", "Channel #", "Manual")

/**
 * The Live TV guide: categories on the left, a preview of the focused channel on top and a grid of
 * channels with their programmes around now. With favoritesGuide the list is the favourites guide,
 * which keeps its own sort (favoriteChannelSort) and its own manual order.
 */
@Composable
fun LiveScreen(
    categories: List<Category>,
    selectedCategory: String?,
    channels: List<MediaEntry>,
    selectedChannel: MediaEntry?,
    epgByChannel: Map<String, List<EpgProgram>>,
    settings: AppSettings,
    onCategory: (String?) -> Unit,
    onSelectChannel: (MediaEntry) -> Unit,
    onUpdatePlaylist: () -> Unit,
    onPlay: (MediaEntry) -> Unit,
    onEnsureEpg: (MediaEntry) -> Unit,
    isFavorite: (MediaEntry) -> Boolean,
    onToggleFavorite: (MediaEntry) -> Unit,
    onOpenLastChannel: () -> Unit,
    onToggleHidden: (MediaEntry) -> Unit,
    onRefreshGuide: ((Boolean) -> Unit) -> Unit,
    onGuideBusy: (Boolean) -> Unit,
    previewUrl: (MediaEntry?) -> String?,
    previewCandidates: (MediaEntry?) -> List<String>,
    channelsForCategory: (String?) -> List<MediaEntry>,
    playlistStatus: String,
    guideSortFor: (String?) -> String,
    onGuideSort: (String?, String) -> Unit,
    favoritesGuide: Boolean,
    anchorChannelId: String?,
    onNavigate: (AppScreen) -> Unit,
    manualOrder: (Boolean, String?) -> List<String>,
    onSaveManualOrder: (List<String>, Boolean, String?) -> Unit,
    onSettings: (AppSettings) -> Unit,
    playingChannel: MediaEntry?,
) {
    // The favourites guide sorts by favoriteChannelSort; any other list by the sort saved for its
    // category, which for all channels is channelSort.
    val sort = if (favoritesGuide) settings.favoriteChannelSort else guideSortFor(selectedCategory)
    val setSort: (String) -> Unit = {
        if (favoritesGuide) onSettings(settings.copy(favoriteChannelSort = it)) else onGuideSort(selectedCategory, it)
    }
    val orderCategory = if (favoritesGuide) null else selectedCategory
    val savedOrder = manualOrder(favoritesGuide, orderCategory)
    // All channels of the favourites guide are favourites, so favoritesFirst has nothing to lift there.
    val favoriteIds = if (settings.favoritesFirst && !favoritesGuide) channels.filter(isFavorite).map { it.id }.toSet() else emptySet()
    val ordered = remember(channels, sort, savedOrder, favoriteIds) { guideOrder(channels, sort, savedOrder, favoriteIds) }

    // Epoch seconds, refreshed twice a minute so the NOW line and the live programme move on.
    var nowSec by remember { mutableStateOf(System.currentTimeMillis() / 1000) }
    LaunchedEffect(Unit) {
        while (true) {
            delay(30_000)
            nowSec = System.currentTimeMillis() / 1000
        }
    }
    val offsetSec = settings.epgTimeOffsetHours * 3600L
    // The guide starts at the half hour that holds now.
    val windowStart = nowSec - nowSec % 1800
    val rowHeight = when (settings.guideDensity) {
        "Compact" -> 44.dp
        "Spacious" -> 68.dp
        else -> 54.dp
    }
    val fontScale = guideFontScale(settings)

    var focusedChannel by remember { mutableStateOf<MediaEntry?>(null) }
    var focusedProgram by remember { mutableStateOf<EpgProgram?>(null) }
    var previewChannel by remember { mutableStateOf<MediaEntry?>(null) }
    var optionsFor by remember { mutableStateOf<MediaEntry?>(null) }
    var reordering by remember { mutableStateOf(false) }
    var guideStatus by remember { mutableStateOf<String?>(null) }
    var interactionTick by remember { mutableStateOf(0) }
    var focusTargetId by remember { mutableStateOf<String?>(null) }
    var focusTick by remember { mutableStateOf(0) }
    var initialFocusDone by remember { mutableStateOf(false) }
    val rowFocus = remember { FocusRequester() }
    val listState = rememberLazyListState()

    // EPG times move by the offset setting, for a provider whose guide is out of sync.
    fun programsFor(channel: MediaEntry) = epgByChannel[channel.id].orEmpty().map { it.shiftedBy(offsetSec) }

    // With stayOnGuideAfterTune the first OK tunes the channel into the preview and a second OK on
    // the tuned channel goes fullscreen; without it every OK goes fullscreen.
    fun ok(channel: MediaEntry) {
        if (settings.stayOnGuideAfterTune && playingChannel?.id != channel.id) onSelectChannel(channel) else onPlay(channel)
    }

    fun focusRow(id: String?) {
        focusTargetId = id
        focusTick += 1
    }

    fun ensureVisibleEpg() {
        listState.layoutInfo.visibleItemsInfo.mapNotNull { ordered.getOrNull(it.index) }.forEach(onEnsureEpg)
    }

    // A guide left mid-browse must not keep the EPG batches paused.
    DisposableEffect(Unit) { onDispose { onGuideBusy(false) } }
    // Each key restarts this; once keys stop for 800 ms the guide is idle again and the rows in
    // view get their EPG (ensureEpg does nothing while the guide is busy).
    LaunchedEffect(interactionTick) {
        if (interactionTick == 0) return@LaunchedEffect
        delay(800)
        onGuideBusy(false)
        ensureVisibleEpg()
    }
    LaunchedEffect(ordered) {
        snapshotFlow { listState.layoutInfo.visibleItemsInfo.map { it.index } }.collectLatest {
            delay(250)
            ensureVisibleEpg()
        }
    }
    // The guide opens on its anchor (the last or playing channel), else on the selected channel.
    LaunchedEffect(anchorChannelId, ordered.isEmpty()) {
        if (ordered.isEmpty() || (initialFocusDone && anchorChannelId == null)) return@LaunchedEffect
        initialFocusDone = true
        focusRow(
            listOf(anchorChannelId, selectedChannel?.id, playingChannel?.id)
                .firstOrNull { id -> ordered.any { it.id == id } } ?: ordered.first().id
        )
    }
    LaunchedEffect(focusTick) {
        val index = ordered.indexOfFirst { it.id == focusTargetId }
        if (focusTick == 0 || index < 0) return@LaunchedEffect
        listState.scrollToItem(index)
        // The row needs a frame to attach the requester; an unattached one throws.
        delay(60)
        runCatching { rowFocus.requestFocus() }
    }
    // The preview follows focus once it rests for 400 ms, so fast browsing loads nothing.
    LaunchedEffect(focusedChannel?.id) {
        delay(400)
        previewChannel = focusedChannel
        focusedChannel?.let(onEnsureEpg)
    }

    Box(
        Modifier
            .fillMaxSize()
            .onPreviewKeyEvent {
                // Any key marks the guide busy, so EPG publishing waits until browsing pauses.
                if (it.type == KeyEventType.KeyDown) {
                    onGuideBusy(true)
                    interactionTick += 1
                }
                false
            }
    ) {
        if (reordering) {
            ChannelReorderOverlay(
                channels = ordered,
                startId = focusedChannel?.id,
                settings = settings,
                playingChannel = playingChannel,
                rowHeight = rowHeight,
                onSave = { order ->
                    onSaveManualOrder(order.map { it.id }, favoritesGuide, orderCategory)
                    // A hand-made order only shows under the Manual sort.
                    if (sort != "Manual") setSort("Manual")
                    reordering = false
                    focusRow(focusedChannel?.id)
                },
                onDismiss = {
                    reordering = false
                    focusRow(focusedChannel?.id)
                },
            )
        } else {
            Row(Modifier.fillMaxSize().padding(16.dp), Arrangement.spacedBy(14.dp), Alignment.Top) {
                Column(
                    Modifier.width(176.dp).fillMaxHeight()
                        .background(LuxPanel, RoundedCornerShape(16.dp))
                        .border(1.dp, LuxLine, RoundedCornerShape(16.dp))
                        .padding(9.dp),
                ) {
                    Text("LIVE GROUPS", Modifier.padding(7.dp), color = LuxGold, fontSize = 9.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.3.sp)
                    GuideCategoryRow("All channels", selectedCategory == null) { onCategory(null) }
                    // Category ids are the lazy keys, so they must be unique.
                    LazyColumn {
                        items(categories, key = { it.id }) { category ->
                            GuideCategoryRow(category.name, selectedCategory == category.id) { onCategory(category.id) }
                        }
                    }
                }
                Column(Modifier.weight(1f).fillMaxHeight(), Arrangement.spacedBy(8.dp)) {
                    Row(Modifier.fillMaxWidth().height(40.dp), Arrangement.spacedBy(7.dp), Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text(if (favoritesGuide) "FAVORITES" else "LIVE TV", color = LuxGold, fontSize = 9.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.4.sp)
                            Text(
                                if (favoritesGuide) "Favorite channels" else categories.firstOrNull { it.id == selectedCategory }?.name ?: "All channels",
                                color = LuxText, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis,
                            )
                        }
                        // Disabled while a playlist update runs, as on the catalog screens.
                        GuidePill("↻ Update playlist", !playlistStatus.startsWith("Updating"), onUpdatePlaylist)
                        GuidePill("Refresh guide", guideStatus != "Refreshing TV guide…") {
                            guideStatus = "Refreshing TV guide…"
                            onRefreshGuide { done -> guideStatus = if (done) "TV guide updated" else "TV guide refresh failed" }
                        }
                        GuidePill("Last channel", true, onOpenLastChannel)
                        GuidePill("Multiview", true) { onNavigate(AppScreen.MULTIVIEW) }
                    }
                    // "Ready" is the idle playlist status, so only real news shows.
                    val status = listOfNotNull(playlistStatus.takeIf { it != "Ready" }, guideStatus).joinToString("  •  ")
                    if (status.isNotBlank()) Text(status, color = LuxMuted, fontSize = 10.sp, maxLines = 1)

                    val infoChannel = focusedChannel?.takeIf { f -> ordered.any { it.id == f.id } } ?: playingChannel ?: ordered.firstOrNull()
                    if (settings.guidePreview) {
                        val infoPrograms = infoChannel?.let(::programsFor).orEmpty()
                        val nowProgram = infoPrograms.firstOrNull { nowSec in it.startEpoch until it.endEpoch }
                        // A focused programme cell of this channel shows instead of the one on now.
                        val shownProgram = focusedProgram?.takeIf { it in infoPrograms } ?: nowProgram
                        // Without autoplay the video stays on the tuned channel while the details follow focus.
                        val videoChannel = if (settings.guideAutoplayPreview) previewChannel ?: playingChannel else playingChannel
                        Box(Modifier.fillMaxWidth().height(150.dp)) {
                            GuidePreviewOverlay(
                                settings = settings,
                                channel = infoChannel,
                                program = shownProgram,
                                next = infoPrograms.filter { it.startEpoch >= (shownProgram?.endEpoch ?: nowSec) }.minByOrNull { it.startEpoch },
                                nowSec = nowSec,
                                videoChannel = videoChannel,
                                videoUrl = remember(videoChannel?.id) { previewUrl(videoChannel) },
                                videoCandidates = remember(videoChannel?.id) { previewCandidates(videoChannel) },
                                tuned = infoChannel != null && infoChannel.id == playingChannel?.id,
                            )
                        }
                    }

                    BoxWithConstraints(Modifier.weight(1f).fillMaxWidth()) {
                        val channelWidth = 190.dp
                        val timelineWidth = (maxWidth - channelWidth).coerceAtLeast(120.dp)
                        val windowEnd = windowStart + (timelineWidth / GuideDpPerMinute).toLong() * 60
                        if (ordered.isEmpty()) {
                            // A category that has channels but no list yet is still loading.
                            Text(
                                when {
                                    favoritesGuide -> "No favorite channels yet. Hold OK on a channel and choose Add to favorites."
                                    channelsForCategory(selectedCategory).isEmpty() -> "No channels in this category."
                                    else -> "Loading channels…"
                                },
                                Modifier.padding(20.dp),
                                color = luxMuted,
                            )
                            return@BoxWithConstraints
                        }
                        Column(Modifier.fillMaxSize()) {
                            Row(Modifier.fillMaxWidth().height(22.dp), verticalAlignment = Alignment.CenterVertically) {
                                Spacer(Modifier.width(channelWidth))
                                var slot = windowStart
                                while (slot < windowEnd) {
                                    Text(
                                        guideClock(slot),
                                        Modifier.width(GuideDpPerMinute * (minOf(1800L, windowEnd - slot) / 60f)).padding(start = 6.dp),
                                        color = LuxMuted, fontSize = 10.sp, maxLines = 1,
                                    )
                                    slot += 1800
                                }
                            }
                            Box(Modifier.weight(1f).fillMaxWidth()) {
                                LazyColumn(state = listState, verticalArrangement = Arrangement.spacedBy(3.dp)) {
                                    // Channel ids are the lazy keys, so a list must not hold one twice.
                                    itemsIndexed(ordered, key = { _, channel -> channel.id }) { index, channel ->
                                        val programs = programsFor(channel)
                                            .filter { it.endEpoch > windowStart && it.startEpoch < windowEnd }
                                            .sortedBy { it.startEpoch }
                                        Row(
                                            Modifier
                                                .fillMaxWidth()
                                                .height(rowHeight)
                                                .then(if (channel.id == focusTargetId) Modifier.focusRequester(rowFocus) else Modifier)
                                                .onFocusChanged { if (it.hasFocus) focusedChannel = channel }
                                                .holdOk(onOk = { ok(channel) }, onHold = { optionsFor = channel }),
                                            verticalAlignment = Alignment.CenterVertically,
                                        ) {
                                            GuideChannelRow(
                                                channel = channel,
                                                channels = ordered,
                                                tuned = settings.highlightCurrentChannel && channel.id == playingChannel?.id,
                                                width = channelWidth,
                                                height = rowHeight,
                                                settings = settings,
                                                index = index,
                                                editing = false,
                                                onClick = { ok(channel) },
                                            )
                                            if (programs.isEmpty()) {
                                                // A channel whose EPG came back empty says so; one not asked yet is loading.
                                                Box(
                                                    Modifier.weight(1f).fillMaxHeight().padding(2.dp)
                                                        .background(LuxPanel, RoundedCornerShape(8.dp))
                                                        .padding(horizontal = 8.dp),
                                                    contentAlignment = Alignment.CenterStart,
                                                ) {
                                                    Text(
                                                        if (epgByChannel.containsKey(channel.id)) "No program information" else "Loading guide…",
                                                        color = LuxMuted, fontSize = 11.sp * fontScale, maxLines = 1,
                                                    )
                                                }
                                            }
                                            // Cells are clipped to the window; gaps between programmes stay empty.
                                            var cursor = windowStart
                                            programs.forEach { program ->
                                                val start = maxOf(program.startEpoch, cursor)
                                                val end = minOf(program.endEpoch, windowEnd)
                                                if (end > start) {
                                                    if (start > cursor) Spacer(Modifier.width(GuideDpPerMinute * ((start - cursor) / 60f)))
                                                    val live = nowSec in program.startEpoch until program.endEpoch
                                                    GuideProgramCell(
                                                        program = program,
                                                        live = live,
                                                        progress = ((nowSec - program.startEpoch).toFloat() / (program.endEpoch - program.startEpoch)).coerceIn(0f, 1f),
                                                        onFocusProgram = { focusedProgram = it },
                                                        onPlay = { ok(channel) },
                                                        showProgress = settings.showProgramProgress,
                                                        highlightLive = settings.highlightCurrentProgram,
                                                        startSec = start,
                                                        endSec = end,
                                                        twoLines = settings.twoLineProgramTitles,
                                                        fontScale = fontScale,
                                                    )
                                                    cursor = end
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // The NOW line runs through every row with fullHeightTimeIndicator, else it
                        // only marks the time row.
                        Box(
                            Modifier
                                .padding(start = channelWidth + GuideDpPerMinute * ((nowSec - windowStart) / 60f))
                                .width(2.dp)
                                .then(if (settings.fullHeightTimeIndicator) Modifier.fillMaxHeight() else Modifier.height(22.dp))
                                .background(LuxGold.copy(alpha = 0.8f))
                        )
                    }
                }
            }
            optionsFor?.let { channel ->
                val close = { target: String? ->
                    optionsFor = null
                    focusRow(target)
                }
                ChannelOptionsMenu(
                    channel = channel,
                    favorite = isFavorite(channel),
                    sort = sort,
                    onToggleFavorite = {
                        onToggleFavorite(channel)
                        close(channel.id)
                    },
                    onHide = {
                        // The hidden channel leaves the list, so focus goes to its neighbour.
                        val index = ordered.indexOfFirst { it.id == channel.id }
                        onToggleHidden(channel)
                        close((ordered.getOrNull(index + 1) ?: ordered.getOrNull(index - 1))?.id)
                    },
                    onSort = setSort,
                    onReorder = {
                        optionsFor = null
                        reordering = true
                    },
                    onDismiss = { close(channel.id) },
                )
            }
        }
    }
}

/**
 * Orders a guide list by its sort: A-Z by name ("Name" is the older spelling), Channel # by the
 * provider number with unnumbered channels last, Manual by the saved ids with unsaved channels
 * after them; Provider and unknown sorts keep the list as given. Favourites then move to the top,
 * keeping their order, except under Manual.
 */
private fun guideOrder(
    channels: List<MediaEntry>,
    sort: String,
    manualIds: List<String>,
    favoriteIds: Set<String>,
): List<MediaEntry> {
    val sorted = when (sort) {
        "A-Z", "Name" -> channels.sortedBy { it.name.lowercase() }
        "Channel #" -> channels.sortedBy { if (it.number > 0) it.number else Int.MAX_VALUE }
        "Manual" -> {
            val rank = manualIds.withIndex().associate { it.value to it.index }
            channels.sortedBy { rank[it.id] ?: Int.MAX_VALUE }
        }
        else -> channels
    }
    if (sort == "Manual" || favoriteIds.isEmpty()) return sorted
    val (favoriteChannels, others) = sorted.partition { it.id in favoriteIds }
    return favoriteChannels + others
}

/**
 * OK pressed and released acts as a press; OK held for menuHoldDelayMs acts as a hold, and its
 * release then does nothing. Both key events of OK are consumed, so a clickable below never sees
 * them as a second click.
 */
@Composable
private fun Modifier.holdOk(onOk: () -> Unit, onHold: () -> Unit): Modifier {
    val scope = rememberCoroutineScope()
    val currentOk by rememberUpdatedState(onOk)
    val currentHold by rememberUpdatedState(onHold)
    var selectHeld by remember { mutableStateOf(false) }
    var longPressTriggered by remember { mutableStateOf(false) }
    var holdJob by remember { mutableStateOf<Job?>(null) }
    return onPreviewKeyEvent { event ->
        if (event.key != Key.Enter && event.key != Key.DirectionCenter) return@onPreviewKeyEvent false
        when (event.type) {
            KeyEventType.KeyDown -> {
                // Repeated key-downs while OK is held must not restart the hold timer.
                if (!selectHeld && event.nativeKeyEvent.repeatCount == 0) {
                    selectHeld = true
                    longPressTriggered = false
                    holdJob?.cancel()
                    holdJob = scope.launch {
                        delay(menuHoldDelayMs)
                        if (selectHeld) {
                            longPressTriggered = true
                            selectHeld = false
                            currentHold()
                        }
                    }
                }
            }
            KeyEventType.KeyUp -> {
                val wasLongPress = longPressTriggered
                selectHeld = false
                holdJob?.cancel()
                holdJob = null
                longPressTriggered = false
                if (!wasLongPress) currentOk()
            }
            else -> return@onPreviewKeyEvent false
        }
        true
    }
}

private fun guideFontScale(settings: AppSettings) = when (settings.guideFontSize) {
    "Small" -> 0.88f
    "Large" -> 1.15f
    else -> 1f
}

// Formats epoch seconds as a short local clock time.
private fun guideClock(epochSec: Long) =
    SimpleDateFormat("h:mm a", Locale.getDefault()).format(Date(epochSec * 1000))

private fun EpgProgram.shiftedBy(seconds: Long) =
    if (seconds == 0L) this else copy(startEpoch = startEpoch + seconds, endEpoch = endEpoch + seconds)

@Composable
private fun GuideCategoryRow(name: String, selected: Boolean, onClick: () -> Unit) {
    var focused by remember { mutableStateOf(false) }
    Box(
        Modifier.fillMaxWidth()
            .background(if (selected || focused) Color(0x22E8C38B) else Color.Transparent, RoundedCornerShape(9.dp))
            .border(1.dp, if (focused) LuxGold else Color.Transparent, RoundedCornerShape(9.dp))
            .onFocusChanged { focused = it.isFocused }
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 9.dp),
    ) {
        Text(name, color = if (selected || focused) LuxText else LuxMuted, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

@Composable
private fun GuidePill(text: String, enabled: Boolean, onClick: () -> Unit) {
    var focused by remember { mutableStateOf(false) }
    Box(
        Modifier
            .background(if (focused) Color(0x22E8C38B) else LuxPanel, RoundedCornerShape(8.dp))
            .border(1.dp, if (focused) LuxGold else LuxLine, RoundedCornerShape(8.dp))
            .onFocusChanged { focused = it.isFocused }
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 9.dp),
    ) {
        Text(text, color = if (enabled) LuxText else LuxMuted, fontSize = 10.sp, maxLines = 1)
    }
}

/**
 * The channel cell of a guide row: number, logo and name as the settings ask. A tuned channel gets
 * the stronger treatment; in editing mode (reordering) the row shows its place in the list.
 */
@Composable
private fun GuideChannelRow(
    channel: MediaEntry,
    channels: List<MediaEntry>,
    tuned: Boolean,
    width: Dp,
    height: Dp,
    settings: AppSettings,
    index: Int,
    editing: Boolean,
    onClick: () -> Unit,
) {
    var focused by remember { mutableStateOf(false) }
    val fontScale = guideFontScale(settings)
    Row(
        Modifier
            .width(width)
            .height(height)
            .padding(2.dp)
            .background(
                when {
                    editing -> LuxGold.copy(alpha = 0.30f)
                    focused -> Color(0xFF26323D)
                    tuned -> LuxGold.copy(alpha = 0.14f)
                    else -> LuxPanel
                },
                RoundedCornerShape(8.dp),
            )
            .border(if (focused || editing) 2.dp else 1.dp, if (focused || editing) LuxGold else if (tuned) LuxGold.copy(alpha = 0.5f) else LuxLine, RoundedCornerShape(8.dp))
            .onFocusChanged { focused = it.isFocused }
            .clickable(onClick = onClick)
            .padding(horizontal = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(7.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Providers without channel numbers get the place in the list instead.
        if (settings.showChannelNumbers) {
            Text(
                (if (channel.number > 0) channel.number else index + 1).toString(),
                Modifier.width(26.dp),
                color = if (tuned) LuxGold else LuxMuted, fontSize = 10.sp * fontScale, fontWeight = FontWeight.Bold, maxLines = 1,
            )
        }
        if (settings.showChannelLogos) {
            AsyncImage(
                model = channel.image.ifBlank { null },
                contentDescription = null,
                modifier = Modifier.size(height - 18.dp).clip(RoundedCornerShape(6.dp)).background(LuxPanel2),
                contentScale = ContentScale.Fit,
            )
        }
        Column(Modifier.weight(1f)) {
            Text(
                channel.name,
                color = if (tuned) LuxGold else LuxText, fontSize = 12.sp * fontScale,
                fontWeight = if (tuned || focused) FontWeight.Bold else FontWeight.Medium,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            if (editing) {
                Text("↑ ↓ MOVE  •  ${index + 1}/${channels.size}", color = LuxText, fontSize = 8.sp, fontWeight = FontWeight.Bold, maxLines = 1)
            }
        }
    }
}

/**
 * One programme of a guide row, as wide as the part of it inside the guide window (startSec to
 * endSec). The programme airing now can be highlighted and show its progress.
 */
@Composable
private fun GuideProgramCell(
    program: EpgProgram,
    live: Boolean,
    progress: Float,
    onFocusProgram: (EpgProgram?) -> Unit,
    onPlay: () -> Unit,
    showProgress: Boolean,
    highlightLive: Boolean,
    startSec: Long,
    endSec: Long,
    twoLines: Boolean,
    fontScale: Float,
) {
    var focused by remember { mutableStateOf(false) }
    val highlighted = live && highlightLive
    Box(
        Modifier
            .width(GuideDpPerMinute * ((endSec - startSec) / 60f))
            .fillMaxHeight()
            .padding(2.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(if (focused) Color(0xFF26323D) else if (highlighted) LuxGold.copy(alpha = 0.12f) else LuxPanel)
            .border(if (focused) 2.dp else 1.dp, if (focused) LuxGold else LuxLine, RoundedCornerShape(8.dp))
            .onFocusChanged {
                // Only a cell that had focus clears the focused programme when it loses it.
                if (it.isFocused) onFocusProgram(program) else if (focused) onFocusProgram(null)
                focused = it.isFocused
            }
            .clickable(onClick = onPlay),
    ) {
        Column(Modifier.fillMaxSize().padding(horizontal = 7.dp, vertical = 4.dp), Arrangement.Center) {
            Text(
                program.title,
                color = if (highlighted || focused) LuxText else LuxMuted, fontSize = 11.sp * fontScale,
                fontWeight = if (highlighted) FontWeight.SemiBold else FontWeight.Normal,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            if (twoLines) {
                Text("${guideClock(program.startEpoch)} – ${guideClock(program.endEpoch)}", color = LuxMuted, fontSize = 9.sp * fontScale, maxLines = 1)
            }
        }
        if (live && showProgress) {
            Box(Modifier.align(Alignment.BottomStart).fillMaxWidth(progress).height(2.dp).background(LuxGold))
        }
    }
}

/**
 * The preview at the top of the guide: the video of videoChannel and the details of the channel in
 * focus, with its programme (the focused one, or the one on now) and the one after it.
 */
@Composable
private fun BoxScope.GuidePreviewOverlay(
    settings: AppSettings,
    channel: MediaEntry?,
    program: EpgProgram?,
    next: EpgProgram?,
    nowSec: Long,
    videoChannel: MediaEntry?,
    videoUrl: String?,
    videoCandidates: List<String>,
    tuned: Boolean,
) {
    Row(Modifier.matchParentSize(), Arrangement.spacedBy(12.dp), Alignment.Top) {
        Box(Modifier.fillMaxHeight().aspectRatio(16f / 9f).clip(RoundedCornerShape(12.dp)).background(Color.Black)) {
            VideoSurface(
                url = videoUrl,
                modifier = Modifier.fillMaxSize(),
                controller = false,
                bufferPreset = settings.bufferPreset,
                managedLive = true,
                liveCandidates = videoCandidates,
                diagnosticChannelKey = videoChannel?.id.orEmpty(),
                diagnosticChannelName = videoChannel?.name ?: "Live channel",
            )
        }
        Column(Modifier.weight(1f).fillMaxHeight(), Arrangement.spacedBy(3.dp)) {
            Text(if (tuned) "● TUNED" else "PREVIEW", color = LuxGold, fontSize = 9.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.3.sp)
            Text(channel?.name ?: "Live TV", color = LuxText, fontSize = 18.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(program?.title ?: "No program information", color = LuxText, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            if (program != null) {
                Text("${guideClock(program.startEpoch)} – ${guideClock(program.endEpoch)}", color = LuxMuted, fontSize = 10.sp)
                if (settings.showProgramProgress && nowSec in program.startEpoch until program.endEpoch) {
                    val progress = ((nowSec - program.startEpoch).toFloat() / (program.endEpoch - program.startEpoch)).coerceIn(0f, 1f)
                    Box(Modifier.fillMaxWidth(0.6f).height(3.dp).background(LuxLine)) {
                        Box(Modifier.fillMaxWidth(progress).fillMaxHeight().background(LuxGold))
                    }
                }
                if (settings.showProgramDescriptions && program.description.isNotBlank()) {
                    Text(program.description, color = LuxMuted, fontSize = 10.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                }
            }
            next?.let { Text("Next • ${guideClock(it.startEpoch)}  ${it.title}", color = LuxMuted, fontSize = 10.sp, maxLines = 1, overflow = TextOverflow.Ellipsis) }
            Spacer(Modifier.weight(1f))
            Text(
                if (tuned) "OK • FULLSCREEN   HOLD OK • OPTIONS" else "OK • WATCH   HOLD OK • OPTIONS",
                color = LuxMuted, fontSize = 8.sp, fontWeight = FontWeight.Bold,
            )
        }
    }
}

/**
 * The hold-OK menu of a channel. Focus stays inside it: LEFT and RIGHT, UP on the first item and
 * DOWN on the last are consumed. BACK closes it. OK on the sort item moves to the next sort.
 */
@Composable
private fun BoxScope.ChannelOptionsMenu(
    channel: MediaEntry,
    favorite: Boolean,
    sort: String,
    onToggleFavorite: () -> Unit,
    onHide: () -> Unit,
    onSort: (String) -> Unit,
    onReorder: () -> Unit,
    onDismiss: () -> Unit,
) {
    val firstItem = remember { FocusRequester() }
    LaunchedEffect(Unit) {
        delay(60)
        runCatching { firstItem.requestFocus() }
    }
    BackHandler(onBack = onDismiss)
    var okPressed by remember { mutableStateOf(false) }
    val sortLabel = if (sort == "Name") "A-Z" else sort
    // An unknown stored sort starts the cycle from the first option.
    val nextSort = guideSortOptions[(guideSortOptions.indexOf(sortLabel) + 1) % guideSortOptions.size]
    val actions = listOf(
        (if (favorite) "★ Remove from favorites" else "☆ Add to favorites") to onToggleFavorite,
        "Hide channel" to onHide,
        "Sort: $sortLabel" to { onSort(nextSort) },
        "Reorder channels" to onReorder,
        "Close" to onDismiss,
    )
    Box(Modifier.matchParentSize().background(Color.Black.copy(alpha = 0.55f)))
    Column(
        Modifier
            .align(Alignment.Center)
            .width(300.dp)
            .background(Color(0xF20A0F14), RoundedCornerShape(16.dp))
            .border(1.dp, LuxLine, RoundedCornerShape(16.dp))
            .onPreviewKeyEvent {
                // The OK held to open the menu still repeats and is released here: only a new press counts.
                if (it.key == Key.Enter || it.key == Key.DirectionCenter) {
                    if (it.type == KeyEventType.KeyDown && it.nativeKeyEvent.repeatCount == 0) okPressed = true
                    return@onPreviewKeyEvent !okPressed
                }
                it.key == Key.DirectionLeft || it.key == Key.DirectionRight
            }
            .padding(14.dp),
        Arrangement.spacedBy(4.dp),
    ) {
        Text("CHANNEL OPTIONS", color = LuxGold, fontSize = 10.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.4.sp)
        Text(channel.name, Modifier.padding(bottom = 6.dp), color = LuxText, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        actions.forEachIndexed { index, (label, action) ->
            var focused by remember { mutableStateOf(false) }
            Box(
                Modifier
                    .fillMaxWidth()
                    .then(if (index == 0) Modifier.focusRequester(firstItem) else Modifier)
                    .onPreviewKeyEvent {
                        (index == 0 && it.key == Key.DirectionUp) || (index == actions.lastIndex && it.key == Key.DirectionDown)
                    }
                    .background(if (focused) Color(0x22E8C38B) else Color.Transparent, RoundedCornerShape(9.dp))
                    .border(1.dp, if (focused) LuxGold else Color.Transparent, RoundedCornerShape(9.dp))
                    .onFocusChanged { focused = it.isFocused }
                    .clickable(onClick = action)
                    .padding(horizontal = 10.dp, vertical = 8.dp),
            ) {
                Text(label, color = if (focused) LuxText else LuxMuted, fontSize = 12.sp, maxLines = 1)
            }
        }
    }
}

/**
 * Reordering by hand: it opens with the startId channel picked up; UP and DOWN move a picked channel,
 * OK puts it down or picks another up. SAVE ORDER hands the new order over; CANCEL and BACK leave
 * the order as it was (BACK first puts a picked channel down).
 */
@Composable
private fun ChannelReorderOverlay(
    channels: List<MediaEntry>,
    startId: String?,
    settings: AppSettings,
    playingChannel: MediaEntry?,
    rowHeight: Dp,
    onSave: (List<MediaEntry>) -> Unit,
    onDismiss: () -> Unit,
) {
    // The order is taken once, so a catalog refresh meanwhile doesn't undo the moves.
    var order by remember { mutableStateOf(channels) }
    var movingId by remember { mutableStateOf(startId) }
    val listState = rememberLazyListState()
    val startRow = remember { FocusRequester() }
    // Without a start channel the first row takes focus.
    val focusId = startId?.takeIf { id -> channels.any { it.id == id } } ?: channels.firstOrNull()?.id
    LaunchedEffect(Unit) {
        listState.scrollToItem(channels.indexOfFirst { it.id == focusId }.coerceAtLeast(0))
        delay(60)
        runCatching { startRow.requestFocus() }
    }
    BackHandler { if (movingId != null) movingId = null else onDismiss() }
    // A moved channel is kept in view.
    LaunchedEffect(order) {
        val index = order.indexOfFirst { it.id == movingId }
        val visible = listState.layoutInfo.visibleItemsInfo
        if (index >= 0 && visible.isNotEmpty() && (index <= visible.first().index || index >= visible.last().index)) {
            listState.scrollToItem((index - 1).coerceAtLeast(0))
        }
    }
    Column(
        Modifier.fillMaxSize().padding(16.dp)
            .background(LuxPanel, RoundedCornerShape(16.dp))
            .border(1.dp, LuxLine, RoundedCornerShape(16.dp))
            .padding(14.dp),
        Arrangement.spacedBy(8.dp),
    ) {
        Text("REORDER CHANNELS", color = LuxGold, fontSize = 10.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.4.sp)
        Text("OK picks a channel up • ↑ / ↓ moves it • OK puts it down", color = LuxMuted, fontSize = 10.sp)
        Row(Modifier.onPreviewKeyEvent { it.key == Key.DirectionUp }, Arrangement.spacedBy(8.dp)) {
            LuxButton("SAVE ORDER", { onSave(order) }, primary = true)
            LuxButton("CANCEL", onDismiss)
        }
        LazyColumn(Modifier.weight(1f), state = listState, verticalArrangement = Arrangement.spacedBy(3.dp)) {
            itemsIndexed(order, key = { _, channel -> channel.id }) { index, channel ->
                Box(
                    Modifier
                        .then(if (channel.id == focusId) Modifier.focusRequester(startRow) else Modifier)
                        .onPreviewKeyEvent { event ->
                            if (event.key == Key.DirectionLeft || event.key == Key.DirectionRight) return@onPreviewKeyEvent true
                            if (movingId != channel.id) return@onPreviewKeyEvent false
                            // The place is read now, not at composition, so quick repeats move one step each.
                            val from = order.indexOfFirst { it.id == channel.id }
                            val target = when (event.key) {
                                Key.DirectionUp -> from - 1
                                Key.DirectionDown -> from + 1
                                else -> return@onPreviewKeyEvent false
                            }
                            // Moves happen on key-down; both ends stop the channel without wrapping.
                            if (event.type == KeyEventType.KeyDown && target in order.indices) {
                                order = order.toMutableList().apply { add(target, removeAt(from)) }
                            }
                            true
                        },
                ) {
                    GuideChannelRow(
                        channel = channel,
                        channels = order,
                        tuned = settings.highlightCurrentChannel && channel.id == playingChannel?.id,
                        width = 420.dp,
                        height = rowHeight,
                        settings = settings,
                        index = index,
                        editing = movingId == channel.id,
                        onClick = { movingId = if (movingId == channel.id) null else channel.id },
                    )
                }
            }
        }
    }
}
