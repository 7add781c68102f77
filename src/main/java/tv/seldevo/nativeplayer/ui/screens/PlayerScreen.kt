package tv.seldevo.nativeplayer.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.delay
import tv.seldevo.nativeplayer.TvRemoteKeyRouter
import tv.seldevo.nativeplayer.data.SupportReportContext
import tv.seldevo.nativeplayer.model.Category
import tv.seldevo.nativeplayer.model.ContentType
import tv.seldevo.nativeplayer.model.EpgProgram
import tv.seldevo.nativeplayer.model.MediaEntry
import tv.seldevo.nativeplayer.ui.components.SupportIssue
import tv.seldevo.nativeplayer.ui.components.SupportReportDialog
import tv.seldevo.nativeplayer.ui.components.VideoSurface
import tv.seldevo.nativeplayer.ui.theme.LuxLine
import tv.seldevo.nativeplayer.ui.theme.LuxText

@Composable
fun PlayerScreen(
    item: MediaEntry?,
    url: String?,
    urlCandidates: List<String> = emptyList(),
    bufferPreset: String,
    livePlayer: ExoPlayer,
    vodPlayer: ExoPlayer,
    initialPositionMs: Long = 0L,
    videoSurfaceOwnedExternally: Boolean = false,
    remoteShortcutsEnabled: Boolean,
    showFullscreenClock: Boolean = true,
    fullscreenClockSize: String = "Medium",
    fullscreenClockPosition: String = "Top Right",
    liveChannels: List<MediaEntry>,
    liveCategories: List<Category>,
    recentChannels: List<MediaEntry>,
    selectedLiveCategory: String?,
    epgByChannel: Map<String, List<EpgProgram>>,
    isFavorite: Boolean,
    accountHint: String = "",
    profileName: String = "",
    launchedFromSports: Boolean = false,
    onBack: () -> Unit,
    onOpenGuide: () -> Unit,
    onOpenSearch: () -> Unit,
    onOpenSettings: () -> Unit,
    onPreviousChannel: () -> Unit,
    onChannelUp: () -> Unit,
    onChannelDown: () -> Unit,
    onTuneChannel: (MediaEntry) -> Unit,
    onSelectCategory: (String) -> Unit,
    onToggleFavorite: () -> Unit,
    onRemoveFromHistory: () -> Unit,
    onPlaybackProgress: (Long, Long, Boolean) -> Unit
) {
    val liveMode = item?.type == ContentType.LIVE
    // Explicit candidates come first and url is tried last. Blank entries are dropped and
    // duplicates keep their first position. For example, ["a", "b"] plus url "a" gives ["a", "b"].
    val vodCandidates = remember(item?.id, url, urlCandidates) {
        (urlCandidates + listOfNotNull(url)).filter { it.isNotBlank() }.distinct()
    }
    // Resets to the first candidate whenever the item or the candidate list changes.
    var vodCandidateIndex by remember(item?.id, vodCandidates) { mutableStateOf(0) }
    // Live playback ignores the candidates. For VOD, an empty or exhausted candidate list falls
    // back to url, which may itself be null.
    val playbackUrl = if (liveMode) url else vodCandidates.getOrNull(vodCandidateIndex) ?: url
    val panelState = remember { mutableStateOf(LivePlayerPanel.NONE) }
    var panel by panelState
    val infoPlacementState = remember { mutableStateOf(LiveInfoPlacement.NONE) }
    var infoPlacement by infoPlacementState
    val heldKeyState = remember { mutableStateOf<Key?>(null) }
    var heldKey by heldKeyState
    val longActionFiredState = remember { mutableStateOf(false) }
    var longActionFired by longActionFiredState
    var statusMessage by remember { mutableStateOf<String?>(null) }
    val showSupportReportState = remember { mutableStateOf(false) }
    var showSupportReport by showSupportReportState
    val hudVisibleState = remember { mutableStateOf(liveMode) }
    var hudVisible by hudVisibleState
    // State keyed on item?.id resets when another item is shown. State keyed without it, such as
    // hudVisible, survives a channel change.
    val vodHudVisibleState = remember(item?.id) { mutableStateOf(!liveMode) }
    var vodHudVisible by vodHudVisibleState
    val vodHudRefreshState = remember { mutableStateOf(0) }
    var vodHudRefresh by vodHudRefreshState
    val vodTransportFeedbackState = remember(item?.id) { mutableStateOf<String?>(null) }
    var vodTransportFeedback by vodTransportFeedbackState
    val vodTransportFeedbackRefreshState = remember { mutableStateOf(0) }
    var vodTransportFeedbackRefresh by vodTransportFeedbackRefreshState
    val vodSeekAccumulatorSecondsState = remember(item?.id) { mutableStateOf(0) }
    var vodSeekAccumulatorSeconds by vodSeekAccumulatorSecondsState
    val vodSeekBurstBasePositionMsState = remember(item?.id) { mutableStateOf(0L) }
    var vodSeekBurstBasePositionMs by vodSeekBurstBasePositionMsState
    val vodPositionMsState = remember(item?.id) { mutableStateOf(0L) }
    var vodPositionMs by vodPositionMsState
    var vodDurationMs by remember(item?.id) { mutableStateOf(0L) }
    var vodBufferedPositionMs by remember(item?.id) { mutableStateOf(0L) }
    var hudRefresh by remember { mutableStateOf(0) }
    val guideTransitionLockedState = remember { mutableStateOf(false) }
    val fullscreenFocusRequester = remember { FocusRequester() }
    val currentPrograms = item?.let { epgByChannel[it.id] }.orEmpty()
    // now is taken when this is remembered, so the program is recomputed only when the item or its
    // program list changes. The start time is inclusive and the end time exclusive, both in epoch
    // seconds.
    val currentProgram = remember(item?.id, currentPrograms) {
        val now = System.currentTimeMillis() / 1000
        currentPrograms.firstOrNull { it.endEpoch > now && it.startEpoch <= now }
    }
    // A placement change restarts the 5 s timer before the info overlay clears.
    LaunchedEffect(infoPlacement) {
        if (infoPlacement != LiveInfoPlacement.NONE) {
            delay(5_000)
            infoPlacement = LiveInfoPlacement.NONE
        }
    }
    LaunchedEffect(statusMessage) {
        if (statusMessage != null) {
            delay(2_200)
            statusMessage = null
        }
    }
    // Auto-hide the live HUD after a quiet period
    LaunchedEffect(hudRefresh, panel, liveMode) {
        // Any bump of hudRefresh or a panel change restarts the 5 s countdown. The panel is read
        // again after the wait before the HUD is hidden.
        if (liveMode && panel == LivePlayerPanel.NONE && hudVisible) {
            delay(5_000)
            if (panel == LivePlayerPanel.NONE) {
                hudVisible = false
            }
        }
    }
    // A new VOD item always starts with its HUD shown and a fresh hide timer.
    LaunchedEffect(item?.id, liveMode) {
        if (!liveMode) {
            vodHudVisible = true
            vodHudRefresh += 1
        }
    }
    // Each bump of vodHudRefresh restarts the 4.5 s hide timer.
    LaunchedEffect(vodHudRefresh, item?.id, liveMode) {
        if (!liveMode && vodHudVisible) {
            delay(4_500)
            vodHudVisible = false
        }
    }
    // Clears the seek feedback once a burst of seeks has settled
    LaunchedEffect(vodTransportFeedbackRefresh, item?.id, liveMode) {
        if (!liveMode && vodTransportFeedback != null) {
            delay(650)
            vodTransportFeedback = null
            vodSeekAccumulatorSeconds = 0
            vodSeekBurstBasePositionMs = maxOf(vodPlayer.currentPosition, 0L)
        }
    }
    // Polls the VOD position while its HUD is shown
    LaunchedEffect(item?.id, liveMode, vodPlayer, vodHudVisible) {
        if (!liveMode && item != null && vodHudVisible) {
            while (true) {
                vodPositionMs = maxOf(vodPlayer.currentPosition, 0L)
                vodDurationMs = vodPlayer.duration.takeIf { it > 0L } ?: 0L
                vodBufferedPositionMs = maxOf(vodPlayer.bufferedPosition, vodPositionMs)
                delay(350)
            }
        }
    }
    // Reports VOD progress every ten seconds
    LaunchedEffect(item?.id, liveMode, vodPlayer) {
        if (!liveMode && item != null) {
            delay(10_000)
            while (true) {
                val duration = vodPlayer.duration.takeIf { it > 0L } ?: 0L
                onPlaybackProgress(maxOf(vodPlayer.currentPosition, 0L), duration, false)
                delay(10_000)
            }
        }
    }
    // Falls back to the next VOD source when playback fails
    DisposableEffect(item?.id, liveMode, vodPlayer, vodCandidateIndex, vodCandidates) {
        if (liveMode || item == null) {
            onDispose { }
        } else {
            val listener = object : Player.Listener {
                override fun onPlayerError(error: PlaybackException) {
                    if (vodCandidateIndex < vodCandidates.lastIndex) {
                        vodCandidateIndex += 1
                        vodTransportFeedback = "Trying next source"
                        vodTransportFeedbackRefresh += 1
                        vodHudVisible = true
                        vodHudRefresh += 1
                    }
                }
            }
            vodPlayer.addListener(listener)
            onDispose { vodPlayer.removeListener(listener) }
        }
    }
    DisposableEffect(item?.id, liveMode, vodPlayer) {
        if (!liveMode && item != null) {
            val listener = object : Player.Listener {
                override fun onPlaybackStateChanged(playbackState: Int) {
                    // At the end, the duration is reported as the position with completed = true.
                    // An unknown duration reports 0, 0, true.
                    if (playbackState == Player.STATE_ENDED) {
                        val duration = vodPlayer.duration.takeIf { it > 0L } ?: 0L
                        onPlaybackProgress(duration, duration, true)
                    }
                }
            }
            vodPlayer.addListener(listener)
            onDispose { vodPlayer.removeListener(listener) }
        } else {
            onDispose { }
        }
    }
    // Long-press actions fire once the key has been held long enough
    LaunchedEffect(heldKey, liveMode, remoteShortcutsEnabled) {
        val key = heldKey ?: return@LaunchedEffect
        if (!liveMode || !remoteShortcutsEnabled) return@LaunchedEffect
        delay(650)
        if (heldKey == key && !longActionFired) {
            longActionFired = true
            when (key) {
                Key.DirectionCenter, Key.Enter -> panel = LivePlayerPanel.CONTROLS
                Key.DirectionRight -> infoPlacement = LiveInfoPlacement.TOP_RIGHT
                Key.DirectionLeft -> panel = LivePlayerPanel.CHANNELS
                else -> Unit
            }
        }
    }
    // Router handlers exist only for live fullscreen with shortcuts on, no panel and no report
    // dialog. They return true to mark the key as consumed. The hidden-right handler additionally
    // needs the HUD to be hidden.
    DisposableEffect(liveMode, panel, hudVisible, remoteShortcutsEnabled, item?.id, showSupportReport) {
        if (liveMode && remoteShortcutsEnabled && panel == LivePlayerPanel.NONE && !showSupportReport) {
            TvRemoteKeyRouter.fullscreenChannelUpHandler = {
                hudVisible = false
                infoPlacement = LiveInfoPlacement.NONE
                onChannelUp()
                true
            }
            TvRemoteKeyRouter.fullscreenChannelDownHandler = {
                hudVisible = false
                infoPlacement = LiveInfoPlacement.NONE
                onChannelDown()
                true
            }
        } else {
            TvRemoteKeyRouter.fullscreenChannelUpHandler = null
            TvRemoteKeyRouter.fullscreenChannelDownHandler = null
        }
        if (liveMode && remoteShortcutsEnabled && panel == LivePlayerPanel.NONE && !hudVisible && !showSupportReport) {
            TvRemoteKeyRouter.hiddenFullscreenRightHandler = { onPreviousChannel(); true }
        } else {
            TvRemoteKeyRouter.hiddenFullscreenRightHandler = null
        }
        onDispose { }
    }
    // The 40 ms wait runs before focus is requested. runCatching absorbs the exception
    // requestFocus throws if the requester is not attached at that moment.
    LaunchedEffect(liveMode, panel, hudVisible, item?.id, showSupportReport) {
        if (!showSupportReport && (!liveMode || (panel == LivePlayerPanel.NONE && !hudVisible))) {
            delay(40)
            runCatching { fullscreenFocusRequester.requestFocus() }
        }
    }
    // Disabled while the report dialog is open, so the dialog receives back itself.
    BackHandler(enabled = !showSupportReport) {
        handleFullscreenBack(liveMode, vodPlayer, onPlaybackProgress, onBack, panelState, onOpenGuide, guideTransitionLockedState, hudVisibleState, infoPlacementState)
    }
    // The background is transparent when the surface is drawn elsewhere, so that video shows
    // through.
    Box(
        Modifier
            .fillMaxSize()
            .background(if (videoSurfaceOwnedExternally) Color.Transparent else Color.Black)
            .focusRequester(fullscreenFocusRequester)
            .focusable()
            .onPreviewKeyEvent { event ->
                if (showSupportReport) return@onPreviewKeyEvent false
                if (!liveMode) {
                    // Transport keys act on key-down; their other events are consumed
                    if (event.type != KeyEventType.KeyDown) {
                        // Key-up and other non-down events of the transport keys are consumed, so
                        // they do not leak to other handlers after the key-down acted.
                        return@onPreviewKeyEvent event.key in setOf(Key.DirectionLeft, Key.DirectionRight, Key.Enter, Key.DirectionCenter)
                    }
                    when (event.key) {
                        Key.DirectionLeft -> {
                            seekVodBy(vodPlayer, vodSeekAccumulatorSecondsState, vodSeekBurstBasePositionMsState, vodPositionMsState, vodTransportFeedbackState, vodTransportFeedbackRefreshState, vodHudVisibleState, vodHudRefreshState, -10)
                            true
                        }
                        Key.DirectionRight -> {
                            seekVodBy(vodPlayer, vodSeekAccumulatorSecondsState, vodSeekBurstBasePositionMsState, vodPositionMsState, vodTransportFeedbackState, vodTransportFeedbackRefreshState, vodHudVisibleState, vodHudRefreshState, 10)
                            true
                        }
                        Key.Enter, Key.DirectionCenter -> {
                            // Play/pause ends any seek burst in progress.
                            vodSeekAccumulatorSeconds = 0
                            if (vodPlayer.isPlaying) {
                                vodPlayer.pause()
                                vodTransportFeedback = "Paused"
                            } else {
                                vodPlayer.play()
                                vodTransportFeedback = "Playing"
                            }
                            vodTransportFeedbackRefresh += 1
                            vodHudVisible = true
                            vodHudRefresh += 1
                            true
                        }
                        else -> false
                    }
                } else {
                    if (!remoteShortcutsEnabled) return@onPreviewKeyEvent false
                    // Left with no panel open never starts a hold. Key-down clears any pending
                    // hold and key-up opens the groups panel, so the key press is consumed in both
                    // phases.
                    if (panel == LivePlayerPanel.NONE && event.key == Key.DirectionLeft) {
                        when (event.type) {
                            KeyEventType.KeyDown -> {
                                hudVisible = false
                                infoPlacement = LiveInfoPlacement.NONE
                                heldKey = null
                                longActionFired = false
                            }
                            KeyEventType.KeyUp -> panel = LivePlayerPanel.GROUPS
                            else -> Unit
                        }
                        return@onPreviewKeyEvent true
                    }
                    if (panel == LivePlayerPanel.NONE && event.key in setOf(Key.DirectionUp, Key.DirectionDown)) {
                        // The channel change fires on key-up only, so holding the key changes one
                        // channel per press, not per repeat.
                        if (event.type == KeyEventType.KeyUp) {
                            hudVisible = false
                            infoPlacement = LiveInfoPlacement.NONE
                            (if (event.key == Key.DirectionUp) onChannelUp else onChannelDown)()
                        }
                        return@onPreviewKeyEvent true
                    }
                    // While a panel is open, only the Left/Right moves between the channel and
                    // group panels are intercepted. Every other key reaches the panel.
                    if (panel != LivePlayerPanel.NONE) {
                        if (panel == LivePlayerPanel.CHANNELS && event.key == Key.DirectionLeft) {
                            if (event.type == KeyEventType.KeyUp) {
                                panel = LivePlayerPanel.GROUPS
                            }
                            return@onPreviewKeyEvent true
                        }
                        if (panel == LivePlayerPanel.GROUPS && event.key == Key.DirectionRight) {
                            if (event.type == KeyEventType.KeyUp) {
                                panel = LivePlayerPanel.CHANNELS
                            }
                            return@onPreviewKeyEvent true
                        }
                        return@onPreviewKeyEvent false
                    }
                    // A visible HUD handles its own navigation keys
                    if (hudVisible && event.key in setOf(Key.Enter, Key.DirectionCenter, Key.DirectionLeft, Key.DirectionRight, Key.DirectionUp, Key.DirectionDown)) {
                        return@onPreviewKeyEvent false
                    }
                    val actionable = event.key in setOf(Key.Enter, Key.DirectionCenter, Key.DirectionLeft)
                    if (!actionable) return@onPreviewKeyEvent false
                    when (event.type) {
                        // heldKey is set only on the first key-down, so auto-repeat key-downs do
                        // not restart the long-press timer.
                        KeyEventType.KeyDown -> {
                            hudVisible = true
                            hudRefresh += 1
                            if (heldKey == null) {
                                heldKey = event.key
                                longActionFired = false
                            }
                            true
                        }
                        KeyEventType.KeyUp -> {
                            // Falls back to the released key when no hold was recorded.
                            val key = heldKey ?: event.key
                            val wasLong = longActionFired
                            heldKey = null
                            longActionFired = false
                            if (!wasLong) {
                                when (key) {
                                    Key.Enter, Key.DirectionCenter -> {
                                        hudVisible = true
                                        hudRefresh += 1
                                    }
                                    Key.DirectionLeft -> panel = LivePlayerPanel.CHANNELS
                                    else -> Unit
                                }
                            }
                            true
                        }
                        else -> true
                    }
                }
            }
    ) {
        if (!videoSurfaceOwnedExternally) {
            VideoSurface(
                playbackUrl,
                Modifier.fillMaxSize(),
                true,
                false,
                bufferPreset,
                if (liveMode) livePlayer else vodPlayer,
                if (liveMode) 0L else initialPositionMs,
                preferSurfaceView = true
            )
        }
        // The live HUD stays hidden whenever any panel is open.
        val showLiveHud = liveMode && panel == LivePlayerPanel.NONE && hudVisible
        // In VOD mode, only the VOD HUD can show. The live HUD is never drawn there.
        if (!liveMode && vodHudVisible) {
            VodPlaybackHud(item, vodPlayer, vodPositionMs, vodDurationMs, vodBufferedPositionMs, vodTransportFeedback)
        } else if (showLiveHud) {
            LiveNowBug(item, currentProgram)
        }
        when (infoPlacement) {
            LiveInfoPlacement.NONE -> Unit
            LiveInfoPlacement.BOTTOM -> ProgramInfoBottom(item, currentProgram)
            LiveInfoPlacement.TOP_RIGHT -> ProgramInfoTopRight(item, currentProgram)
        }
        when (panel) {
            LivePlayerPanel.NONE -> Unit
            LivePlayerPanel.CHANNELS -> ChannelListPanel(liveChannels, item, epgByChannel, onTuneChannel) { panel = LivePlayerPanel.NONE }
            LivePlayerPanel.GROUPS -> GroupListPanel(liveCategories, selectedLiveCategory, { categoryId ->
                onSelectCategory(categoryId)
                panel = LivePlayerPanel.CHANNELS
            }) { panel = LivePlayerPanel.NONE }
            LivePlayerPanel.CONTROLS -> {
                ControlDeckPanel(item, currentProgram, recentChannels, isFavorite, {
                    openGuideOnce(onOpenGuide, guideTransitionLockedState, panelState, hudVisibleState, infoPlacementState)
                }, { panel = LivePlayerPanel.HISTORY }, onToggleFavorite, onOpenSearch, {
                    openSupportReport(heldKeyState, longActionFiredState, panelState, hudVisibleState, infoPlacementState, showSupportReportState)
                }, onOpenSettings, {
                    onTuneChannel(it)
                    panel = LivePlayerPanel.NONE
                    hudVisible = true
                    hudRefresh += 1
                }) { panel = LivePlayerPanel.NONE }
            }
            LivePlayerPanel.HISTORY -> HistoryPanel(recentChannels, item, epgByChannel, {
                onTuneChannel(it)
                panel = LivePlayerPanel.NONE
                hudVisible = true
                hudRefresh += 1
            }) { panel = LivePlayerPanel.CONTROLS }
        }
        if (showLiveHud) {
            LiveControlHud(
                item,
                currentProgram,
                recentChannels,
                isFavorite,
                { openGuideOnce(onOpenGuide, guideTransitionLockedState, panelState, hudVisibleState, infoPlacementState) },
                {
                    hudVisible = false
                    panel = LivePlayerPanel.HISTORY
                },
                onToggleFavorite,
                onOpenSearch,
                { openSupportReport(heldKeyState, longActionFiredState, panelState, hudVisibleState, infoPlacementState, showSupportReportState) },
                onOpenSettings,
                {
                    onTuneChannel(it)
                    hudVisible = true
                    hudRefresh += 1
                },
                { hudVisible = false },
                { hudRefresh += 1 }
            )
        }
        if (liveMode && showFullscreenClock) {
            // The clock text is remembered inside the condition, so it restarts empty when the
            // clock is turned off and on.
            val currentTimeText = remember { mutableStateOf("") }
            LaunchedEffect(Unit) {
                val formatter = SimpleDateFormat("h:mm a", Locale.getDefault())
                while (true) {
                    currentTimeText.value = formatter.format(Date())
                    // Wake up at the start of the next minute
                    val secondsIntoMinute = (System.currentTimeMillis() / 1000L) % 60L
                    delay((60L - secondsIntoMinute) * 1000L)
                }
            }
            // Any unrecognised position falls back to the top-right corner.
            val clockAlignment = when (fullscreenClockPosition) {
                "Top Left" -> Alignment.TopStart
                "Top Right" -> Alignment.TopEnd
                "Bottom Left" -> Alignment.BottomStart
                "Bottom Right" -> Alignment.BottomEnd
                else -> Alignment.TopEnd
            }
            // Padding is applied only on the edges the clock sits against. For example, "Top
            // Right" gets top 20 dp and end 24 dp.
            Box(
                Modifier
                    .align(clockAlignment)
                    .padding(
                        start = if (fullscreenClockPosition.endsWith("Left")) 24.dp else 0.dp,
                        top = if (fullscreenClockPosition.startsWith("Top")) 20.dp else 0.dp,
                        end = if (fullscreenClockPosition.endsWith("Right")) 24.dp else 0.dp,
                        bottom = if (fullscreenClockPosition.startsWith("Bottom")) 20.dp else 0.dp
                    )
            ) {
                Text(
                    text = currentTimeText.value,
                    color = Color.White,
                    fontSize = when (fullscreenClockSize) {
                        "Small" -> 15.sp
                        "Large" -> 27.sp
                        else -> 20.sp
                    },
                    fontWeight = FontWeight.SemiBold,
                    style = TextStyle(shadow = Shadow(color = Color.Black.copy(alpha = 0.85f), blurRadius = 4f))
                )
            }
        }
        if (showSupportReport) {
            // The report describes whichever player is active for the current mode.
            val activePlayer = if (liveMode) livePlayer else vodPlayer
            val videoFormat = activePlayer.videoFormat
            val playerState = when (activePlayer.playbackState) {
                Player.STATE_BUFFERING -> "Buffering"
                Player.STATE_READY -> if (activePlayer.isPlaying) "Playing" else "Ready / Paused"
                Player.STATE_ENDED -> "Ended"
                else -> "Idle"
            }
            // Each field is empty when its value is absent. The channel number is kept only if
            // above 0, the resolution only if both sides are positive, and the buffer percentage
            // only if non-negative. The two sports fields stay empty unless launched from sports.
            val context = SupportReportContext(
                accountHint,
                profileName,
                item?.name.orEmpty(),
                item?.number?.takeIf { it > 0 }?.toString().orEmpty(),
                currentProgram?.title.orEmpty(),
                item?.type?.name.orEmpty(),
                if (launchedFromSports) currentProgram?.title.orEmpty() else "",
                if (launchedFromSports) item?.name.orEmpty() else "",
                videoFormat?.takeIf { it.width > 0 && it.height > 0 }?.let { "${it.width}x${it.height}" }.orEmpty(),
                videoFormat?.sampleMimeType.orEmpty(),
                playerState,
                activePlayer.bufferedPercentage.takeIf { it >= 0 }?.toString().orEmpty()
            )
            // Sports takes precedence over live when choosing the issue. Dismissing the dialog
            // also hides the live HUD.
            SupportReportDialog(details = context, initialIssue = when {
                launchedFromSports -> SupportIssue.SPORTS
                liveMode -> SupportIssue.BUFFERING
                else -> SupportIssue.VOD
            }, onDismiss = { showSupportReport = false; hudVisible = false })
        }
        statusMessage?.let { message ->
            Box(Modifier.align(Alignment.BottomCenter).padding(bottom = 34.dp).background(Color(0xE811161C), RoundedCornerShape(10.dp)).border(1.dp, LuxLine, RoundedCornerShape(10.dp)).padding(horizontal = 16.dp, vertical = 10.dp)) { Text(message, color = LuxText, fontSize = 11.sp, fontWeight = FontWeight.SemiBold) }
        }
    }
}
