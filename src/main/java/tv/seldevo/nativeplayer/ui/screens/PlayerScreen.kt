/*
 * Shows full-screen playback of a live channel or an on-demand item and turns TV remote keys into
 * player actions. PlayerScreen picks the mode from the entry's type, hands the matching ExoPlayer
 * to VideoSurface, and stacks a HUD, program info, side panels, a clock and a support-report
 * dialog above the video, all driven by local Compose state. Keys arrive through one preview
 * handler on a focused root box: in VOD they seek in bursts and toggle pause, while in live they
 * change channel, move between the group and channel panels, or start a 650 ms hold that opens the
 * control deck. LaunchedEffects hide each overlay after a quiet period and restart when a counter
 * state is bumped. Channel-key handlers are registered on TvRemoteKeyRouter only while no panel or
 * dialog is up, and they are cleared on dispose.
 */
package tv.seldevo.nativeplayer.ui.screens

import tv.seldevo.nativeplayer.ui.theme.luxGold
import tv.seldevo.nativeplayer.ui.theme.luxGreen
import tv.seldevo.nativeplayer.ui.theme.luxLine
import tv.seldevo.nativeplayer.ui.theme.luxMuted
import tv.seldevo.nativeplayer.ui.theme.luxPanel
import tv.seldevo.nativeplayer.ui.theme.luxText
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import coil.compose.AsyncImage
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
import tv.seldevo.nativeplayer.ui.components.LuxButton
import tv.seldevo.nativeplayer.ui.components.SupportIssue
import tv.seldevo.nativeplayer.ui.components.SupportReportDialog
import tv.seldevo.nativeplayer.ui.components.VideoSurface
import tv.seldevo.nativeplayer.ui.theme.LuxGold
import tv.seldevo.nativeplayer.ui.theme.LuxLine
import tv.seldevo.nativeplayer.ui.theme.LuxMuted
import tv.seldevo.nativeplayer.ui.theme.LuxText

/**
 * Composes the player for one entry using ExoPlayer instances passed in from outside. Every
 * navigation, tuning, favourite and progress action is reported upward through the callbacks
 * rather than done here. onPlaybackProgress receives the position in ms, the duration in ms and a
 * completed flag.
 */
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
    onSelectCategory: (String?) -> Unit,
    onToggleFavorite: () -> Unit,
    onRemoveFromHistory: () -> Unit,
    onPlaybackProgress: (Long, Long, Boolean) -> Unit
) {
    // Every branch below splits on this flag, so any type other than LIVE, including a null item,
    // takes the VOD path.
    val liveMode = item?.type == ContentType.LIVE
    // This is the VOD fallback order: the explicit candidates first, then url, with blank strings
    // dropped and later duplicates removed. Candidates [a, b] with url a give [a, b]. The list is
    // rebuilt only when the item id, url or candidates change.
    val vodCandidates = remember(item?.id, url, urlCandidates) {
        (urlCandidates + listOfNotNull(url)).filter { it.isNotBlank() }.distinct()
    }
    // Index into vodCandidates, advanced by the error listener below. It returns to 0 whenever the
    // item id or the candidate list changes, so a new item starts at its first source.
    var vodCandidateIndex by remember(item?.id, vodCandidates) { mutableStateOf(0) }
    // Live ignores the candidate list and plays url as given. For VOD, an empty candidate list or
    // an index past its end falls back to url, which may itself be null.
    val playbackUrl = if (liveMode) url else vodCandidates.getOrNull(vodCandidateIndex) ?: url
    // Overlay state lives in MutableState objects, each paired with a delegated var. The top-level
    // helpers below (openGuideOnce, openSupportReport, handleFullscreenBack, seekVodBy) take the
    // state objects themselves, so they can change several overlays in one call.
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
    // Live starts with the HUD shown and VOD with it hidden. This remember has no key, so the
    // value carries over when a new live item is tuned.
    val hudVisibleState = remember { mutableStateOf(liveMode) }
    var hudVisible by hudVisibleState
    // Unlike the live HUD, the VOD HUD state and the seek and position states below that take
    // item?.id as a key start from fresh values for each new item.
    val vodHudVisibleState = remember(item?.id) { mutableStateOf(!liveMode) }
    var vodHudVisible by vodHudVisibleState
    // Refresh counters carry no meaning of their own. Incrementing one changes a LaunchedEffect
    // key, which cancels that effect's pending delay and starts its timer again.
    val vodHudRefreshState = remember { mutableStateOf(0) }
    var vodHudRefresh by vodHudRefreshState
    val vodTransportFeedbackState = remember(item?.id) { mutableStateOf<String?>(null) }
    var vodTransportFeedback by vodTransportFeedbackState
    val vodTransportFeedbackRefreshState = remember { mutableStateOf(0) }
    var vodTransportFeedbackRefresh by vodTransportFeedbackRefreshState
    // Seconds added up over the current burst of seek presses. A value of 0 means no burst is in
    // progress, which tells seekVodBy to take a fresh base position.
    val vodSeekAccumulatorSecondsState = remember(item?.id) { mutableStateOf(0) }
    var vodSeekAccumulatorSeconds by vodSeekAccumulatorSecondsState
    // Player position in ms at the first press of the current burst. Every step in the burst is
    // measured from here rather than from the player's moving position.
    val vodSeekBurstBasePositionMsState = remember(item?.id) { mutableStateOf(0L) }
    var vodSeekBurstBasePositionMs by vodSeekBurstBasePositionMsState
    // Position, duration and buffered position shown by the VOD HUD, copied from the player by the
    // poll below. A duration of 0 means it is not yet known.
    val vodPositionMsState = remember(item?.id) { mutableStateOf(0L) }
    var vodPositionMs by vodPositionMsState
    var vodDurationMs by remember(item?.id) { mutableStateOf(0L) }
    var vodBufferedPositionMs by remember(item?.id) { mutableStateOf(0L) }
    var hudRefresh by remember { mutableStateOf(0) }
    val guideTransitionLockedState = remember { mutableStateOf(false) }
    // Focus target for the root box, whose preview key handler drives all fullscreen remote input.
    // That handler only receives keys while the box or one of its children holds focus.
    val fullscreenFocusRequester = remember { FocusRequester() }
    // Programs for the playing channel, looked up by item id. A null item or a channel with no EPG
    // entry gives an empty list.
    val currentPrograms = item?.let { epgByChannel[it.id] }.orEmpty()
    // Picks the program airing now, with start inclusive and end exclusive: programs 100..200 and
    // 200..300 at now = 200 pick the second. The clock is read only when the item id or the
    // program list changes, so this value does not roll over to the next program on its own.
    val currentProgram = remember(item?.id, currentPrograms) {
        val now = System.currentTimeMillis() / 1000
        currentPrograms.firstOrNull { it.endEpoch > now && it.startEpoch <= now }
    }
    // Shows program info for 5 s. A new placement restarts the wait, and going back to NONE ends
    // it with no delay.
    LaunchedEffect(infoPlacement) {
        if (infoPlacement != LiveInfoPlacement.NONE) {
            delay(5_000)
            infoPlacement = LiveInfoPlacement.NONE
        }
    }
    // Clears the status toast 2.2 s after each new message; a different message restarts the wait.
    LaunchedEffect(statusMessage) {
        if (statusMessage != null) {
            delay(2_200)
            statusMessage = null
        }
    }
    // Auto-hide the live HUD after a quiet period
    LaunchedEffect(hudRefresh, panel, liveMode) {
        // Keyed on hudRefresh, so every bump restarts the 5 s count. hudVisible is not a key, so
        // any code that shows the HUD must also bump hudRefresh for a timer to start. Opening a
        // panel cancels the wait, and the panel is checked again before hiding.
        if (liveMode && panel == LivePlayerPanel.NONE && hudVisible) {
            delay(5_000)
            if (panel == LivePlayerPanel.NONE) {
                hudVisible = false
            }
        }
    }
    // When a VOD item opens, its HUD is shown, and the refresh bump starts the hide timer below.
    LaunchedEffect(item?.id, liveMode) {
        if (!liveMode) {
            vodHudVisible = true
            vodHudRefresh += 1
        }
    }
    // Hides the VOD HUD 4.5 s after the last refresh. Each seek, play or pause bumps
    // vodHudRefresh, which keeps the HUD up while keys keep coming.
    LaunchedEffect(vodHudRefresh, item?.id, liveMode) {
        if (!liveMode && vodHudVisible) {
            delay(4_500)
            vodHudVisible = false
        }
    }
    // Clears the seek feedback once a burst of seeks has settled
    LaunchedEffect(vodTransportFeedbackRefresh, item?.id, liveMode) {
        // Runs 650 ms after the last feedback change. Resetting the accumulator ends the burst, so
        // the next arrow press is measured from the player's position at that time instead of
        // adding to the old total. The base position is refreshed here as well.
        if (!liveMode && vodTransportFeedback != null) {
            delay(650)
            vodTransportFeedback = null
            vodSeekAccumulatorSeconds = 0
            vodSeekBurstBasePositionMs = maxOf(vodPlayer.currentPosition, 0L)
        }
    }
    // Polls the VOD position while its HUD is shown
    LaunchedEffect(item?.id, liveMode, vodPlayer, vodHudVisible) {
        // Runs every 350 ms, and only while the VOD HUD is shown, because hiding it changes a key
        // and cancels the loop. A duration the player reports as zero or less becomes 0, and the
        // buffered position is never less than the position.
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
        // Waits 10 s before the first report, then reports every 10 s with the completed flag
        // false. Leaving VOD or changing the item or player cancels the loop.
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
        // Re-registered whenever the index changes, so the listener always compares against the
        // current index and list. Live mode or a null item registers nothing.
        if (liveMode || item == null) {
            onDispose { }
        } else {
            val listener = object : Player.Listener {
                override fun onPlayerError(error: PlaybackException) {
                    // Only an error with a later candidate left advances the index. With three
                    // candidates, a failure on index 0 moves to 1, which changes playbackUrl for
                    // VideoSurface; a failure on the last one is left to the player. The HUD then
                    // shows the message and its hide timer restarts.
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
                    // When playback reaches its end, the duration is reported as the position with
                    // the completed flag true. An unknown duration reports 0 for both.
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
        // Long presses exist only in live mode with shortcuts enabled. Releasing the key clears
        // heldKey, which changes this effect's key and cancels the 650 ms wait, so a short press
        // never reaches the action.
        val key = heldKey ?: return@LaunchedEffect
        if (!liveMode || !remoteShortcutsEnabled) return@LaunchedEffect
        delay(650)
        // The hold counts only if the same key is still held and nothing has fired for it yet.
        // Setting longActionFired before acting lets the preview handler swallow the rest of this
        // press. OK opens the control deck and Right shows program info in the top right.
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
    DisposableEffect(liveMode, panel, hudVisible, remoteShortcutsEnabled, item?.id, showSupportReport) {
        // The channel up and down handlers are given to TvRemoteKeyRouter only in live mode, with
        // shortcuts on and no panel or report dialog open; otherwise they are cleared. Each
        // handler hides the HUD and program info before tuning, and each returns true.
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
        // The right-key handler also needs the HUD hidden, because a visible HUD leaves Right to
        // its own tiles. This handler tunes the previous channel.
        if (liveMode && remoteShortcutsEnabled && panel == LivePlayerPanel.NONE && !hudVisible && !showSupportReport) {
            TvRemoteKeyRouter.hiddenFullscreenRightHandler = { onPreviousChannel(); true }
        } else {
            TvRemoteKeyRouter.hiddenFullscreenRightHandler = null
        }
        // Cleared again when the player closes, so no handler outlives the screen.
        onDispose {
            TvRemoteKeyRouter.fullscreenChannelUpHandler = null
            TvRemoteKeyRouter.fullscreenChannelDownHandler = null
            TvRemoteKeyRouter.hiddenFullscreenRightHandler = null
        }
    }
    LaunchedEffect(liveMode, panel, hudVisible, item?.id, showSupportReport) {
        // Returns focus to the root box 40 ms after these keys change, whenever nothing else
        // should hold it. That means always in VOD, and in live only when no panel, HUD or dialog
        // is shown. Any exception from the request is swallowed.
        if (!showSupportReport && (!liveMode || (panel == LivePlayerPanel.NONE && !hudVisible))) {
            delay(40)
            runCatching { fullscreenFocusRequester.requestFocus() }
        }
    }
    // Disabled while the report dialog is open, so Back reaches the dialog. When focus is inside
    // the player, the preview handler below consumes Back in live mode, so this path mostly serves
    // VOD.
    BackHandler(enabled = !showSupportReport) {
        handleFullscreenBack(liveMode, vodPlayer, onPlaybackProgress, onBack, panelState, onOpenGuide, guideTransitionLockedState, hudVisibleState, infoPlacementState)
    }
    // The background is transparent when the video surface is drawn outside this composable, so
    // that video shows through. Otherwise black fills whatever the video does not cover.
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
                        // In VOD only key-downs act. The other events of the four transport keys
                        // are consumed so nothing else reacts to them, and every other key passes
                        // on.
                        return@onPreviewKeyEvent event.key in setOf(Key.DirectionLeft, Key.DirectionRight, Key.Enter, Key.DirectionCenter)
                    }
                    when (event.key) {
                        Key.DirectionLeft -> {
                            // Left steps back 10 s and Right forward 10 s. Repeated key-downs from
                            // a held key each add a step to the same burst.
                            seekVodBy(vodPlayer, vodSeekAccumulatorSecondsState, vodSeekBurstBasePositionMsState, vodPositionMsState, vodTransportFeedbackState, vodTransportFeedbackRefreshState, vodHudVisibleState, vodHudRefreshState, -10)
                            true
                        }
                        Key.DirectionRight -> {
                            seekVodBy(vodPlayer, vodSeekAccumulatorSecondsState, vodSeekBurstBasePositionMsState, vodPositionMsState, vodTransportFeedbackState, vodTransportFeedbackRefreshState, vodHudVisibleState, vodHudRefreshState, 10)
                            true
                        }
                        Key.Enter, Key.DirectionCenter -> {
                            // Play or pause ends any seek burst, so the next arrow press starts
                            // from the new position.
                            vodSeekAccumulatorSeconds = 0
                            if (vodPlayer.isPlaying) {
                                vodPlayer.pause()
                                vodTransportFeedback = "Paused"
                            } else {
                                vodPlayer.play()
                                vodTransportFeedback = "Playing"
                            }
                            // These bumps restart the 650 ms feedback timer and the 4.5 s HUD
                            // timer, so the Paused or Playing label shows briefly over a visible
                            // HUD.
                            vodTransportFeedbackRefresh += 1
                            vodHudVisible = true
                            vodHudRefresh += 1
                            true
                        }
                        else -> false
                    }
                } else {
                    // Left to the focus system, BACK would only move focus out of a panel or the HUD.
                    if (event.key == Key.Back) {
                        // Acts only on release. The key-down is consumed too, so each press is
                        // handled once, on key-up.
                        if (event.type == KeyEventType.KeyUp) handleFullscreenBack(liveMode, vodPlayer, onPlaybackProgress, onBack, panelState, onOpenGuide, guideTransitionLockedState, hudVisibleState, infoPlacementState)
                        return@onPreviewKeyEvent true
                    }
                    // With shortcuts off, every live key other than Back goes to the focus system
                    // unchanged.
                    if (!remoteShortcutsEnabled) return@onPreviewKeyEvent false
                    // Left with no panel open never becomes a hold. Key-down hides the HUD and
                    // info and drops any pending hold, and the release opens the group list.
                    // Repeats are consumed.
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
                    // Up and Down change channel only on release, so holding the key changes one
                    // channel per press. The HUD and info are hidden first.
                    if (panel == LivePlayerPanel.NONE && event.key in setOf(Key.DirectionUp, Key.DirectionDown)) {
                        if (event.type == KeyEventType.KeyUp) {
                            hudVisible = false
                            infoPlacement = LiveInfoPlacement.NONE
                            (if (event.key == Key.DirectionUp) onChannelUp else onChannelDown)()
                        }
                        return@onPreviewKeyEvent true
                    }
                    // Once a hold has acted, the rest of that press (its repeats and release) ends
                    // here, so it neither acts in the panel the hold opened nor leaves the hold set.
                    if (longActionFired && event.key == heldKey) {
                        if (event.type == KeyEventType.KeyUp) { heldKey = null; longActionFired = false }
                        return@onPreviewKeyEvent true
                    }
                    // With a panel open, Left in the channel list moves to the groups and Right in
                    // the groups moves to the channels, both on release. Every other key goes to
                    // the panel, whose own handlers move the selection.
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
                    // Keys other than OK and Left go on to the focus system unchanged.
                    val actionable = event.key in setOf(Key.Enter, Key.DirectionCenter, Key.DirectionLeft)
                    if (!actionable) return@onPreviewKeyEvent false
                    when (event.type) {
                        // Key-down shows the HUD and restarts its timer. The first key-down
                        // records the hold, which starts the 650 ms long-press effect. Repeats
                        // leave heldKey as it is, so holding the key does not restart that wait.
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
                            // A release without a recorded hold falls back to the event's key. The
                            // hold state is cleared before acting, so the next press starts clean.
                            val key = heldKey ?: event.key
                            val wasLong = longActionFired
                            heldKey = null
                            longActionFired = false
                            // A short OK keeps the HUD up and restarts its timer; a short Left
                            // opens the channel list.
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
        // When this screen owns the surface, it renders whichever player matches the mode: live
        // always starts at 0 and VOD at initialPositionMs. With an external surface nothing is
        // drawn here, and the overlays sit on the transparent background.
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
        // The live HUD shows only when no panel is open, and the small now-playing label in the
        // top-left corner appears with it.
        val showLiveHud = liveMode && panel == LivePlayerPanel.NONE && hudVisible
        if (!liveMode && vodHudVisible) {
            VodPlaybackHud(item, vodPlayer, vodPositionMs, vodDurationMs, vodBufferedPositionMs, vodTransportFeedback)
        } else if (showLiveHud) {
            LiveNowBug(item, currentProgram)
        }
        // Program info is drawn over the video independently of the HUD and panels. In this
        // function, only a long Right sets it, to TOP_RIGHT.
        when (infoPlacement) {
            LiveInfoPlacement.NONE -> Unit
            LiveInfoPlacement.BOTTOM -> ProgramInfoBottom(item, currentProgram)
            LiveInfoPlacement.TOP_RIGHT -> ProgramInfoTopRight(item, currentProgram)
        }
        when (panel) {
            LivePlayerPanel.NONE -> Unit
            // Tuning from the channel list leaves the panel open; only its close callback returns
            // to NONE.
            LivePlayerPanel.CHANNELS -> ChannelListPanel(liveChannels, item, epgByChannel, onTuneChannel) { panel = LivePlayerPanel.NONE }
            // Picking a group reports its id, or null for All, then switches to the channel list.
            LivePlayerPanel.GROUPS -> GroupListPanel(liveCategories, selectedLiveCategory, { categoryId ->
                onSelectCategory(categoryId)
                panel = LivePlayerPanel.CHANNELS
            }) { panel = LivePlayerPanel.NONE }
            LivePlayerPanel.CONTROLS -> {
                // In the deck, Guide goes through openGuideOnce and History swaps the deck for the
                // history panel. Report clears every overlay and opens the dialog. Tuning a recent
                // channel closes the deck and brings the HUD back with a fresh hide timer.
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
            // History tunes the same way as the deck, but closing it returns to the control deck
            // rather than to the video.
            LivePlayerPanel.HISTORY -> HistoryPanel(recentChannels, item, epgByChannel, {
                onTuneChannel(it)
                panel = LivePlayerPanel.NONE
                hudVisible = true
                hudRefresh += 1
            }) { panel = LivePlayerPanel.CONTROLS }
        }
        if (showLiveHud) {
            // In the HUD, History hides the HUD and opens the history panel, tuning keeps the HUD
            // up with a restarted timer, and close hides it. onInteraction bumps hudRefresh on
            // every key-down inside the HUD, so the HUD stays up while in use.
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
            // Held inside the conditional, so the text and its ticking effect start over whenever
            // the clock is turned back on or the mode returns to live.
            val currentTimeText = remember { mutableStateOf("") }
            LaunchedEffect(Unit) {
                // One formatter per effect run, reused every minute; it follows the device locale.
                val formatter = SimpleDateFormat("h:mm a", Locale.getDefault())
                while (true) {
                    currentTimeText.value = formatter.format(Date())
                    // Wake up at the start of the next minute
                    val secondsIntoMinute = (System.currentTimeMillis() / 1000L) % 60L
                    // At 45 s past the minute the wait is (60 - 45) × 1000 = 15 000 ms, so the
                    // next update lands on the minute boundary. The first update happens as soon
                    // as the clock appears.
                    delay((60L - secondsIntoMinute) * 1000L)
                }
            }
            // Any value other than the four known names falls back to the top-right corner.
            val clockAlignment = when (fullscreenClockPosition) {
                "Top Left" -> Alignment.TopStart
                "Top Right" -> Alignment.TopEnd
                "Bottom Left" -> Alignment.BottomStart
                "Bottom Right" -> Alignment.BottomEnd
                else -> Alignment.TopEnd
            }
            // Padding goes only on the sides that touch the chosen corner. Top Right gets 20 dp
            // above and 24 dp at the end, and nothing elsewhere.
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
                // Small and Large map to 15 and 27 sp, and any other size, including Medium, uses
                // 20 sp. The dark shadow sets the white text apart from bright video.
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
            // The dialog's details are read from the active player when this block composes. They
            // describe playback at that moment and change only on recomposition.
            val activePlayer = if (liveMode) livePlayer else vodPlayer
            val videoFormat = activePlayer.videoFormat
            // READY splits on isPlaying, and idle or any other state reads as Idle.
            val playerState = when (activePlayer.playbackState) {
                Player.STATE_BUFFERING -> "Buffering"
                Player.STATE_READY -> if (activePlayer.isPlaying) "Playing" else "Ready / Paused"
                Player.STATE_ENDED -> "Ended"
                else -> "Idle"
            }
            // Empty strings fill in for missing values. The channel number appears only when
            // positive, the sports fields only when launched from sports, the resolution only when
            // both sides are positive, and the buffered percentage only when it is not negative.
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
            // Sports takes precedence over live, and VOD is the default. Dismissing also hides the
            // HUD, and the change to showSupportReport then lets the focus effect pull focus back
            // to the root box.
            SupportReportDialog(details = context, initialIssue = when {
                launchedFromSports -> SupportIssue.SPORTS
                liveMode -> SupportIssue.BUFFERING
                else -> SupportIssue.VOD
            }, onDismiss = { showSupportReport = false; hudVisible = false })
        }
        // Status toast at the bottom centre; the timer above removes it.
        statusMessage?.let { message ->
            Box(Modifier.align(Alignment.BottomCenter).padding(bottom = 34.dp).background(Color(0xE811161C), RoundedCornerShape(10.dp)).border(1.dp, LuxLine, RoundedCornerShape(10.dp)).padding(horizontal = 16.dp, vertical = 10.dp)) { Text(message, color = LuxText, fontSize = 11.sp, fontWeight = FontWeight.SemiBold) }
        }
    }
}

// Opens the guide once: the lock stays set while the player is shown, so a second GUIDE or BACK
// press during the transition does nothing. Panels and overlays close first.
private fun openGuideOnce(
    onOpenGuide: () -> Unit,
    guideTransitionLocked: MutableState<Boolean>,
    panel: MutableState<LivePlayerPanel>,
    hudVisible: MutableState<Boolean>,
    infoPlacement: MutableState<LiveInfoPlacement>
) {
    if (guideTransitionLocked.value) return
    guideTransitionLocked.value = true
    panel.value = LivePlayerPanel.NONE
    hudVisible.value = false
    infoPlacement.value = LiveInfoPlacement.NONE
    onOpenGuide()
}

// Shows the report dialog over a clean screen: any pending hold, panel and overlay is dropped.
private fun openSupportReport(
    heldKey: MutableState<Key?>,
    longActionFired: MutableState<Boolean>,
    panel: MutableState<LivePlayerPanel>,
    hudVisible: MutableState<Boolean>,
    infoPlacement: MutableState<LiveInfoPlacement>,
    showSupportReport: MutableState<Boolean>
) {
    heldKey.value = null
    longActionFired.value = false
    panel.value = LivePlayerPanel.NONE
    hudVisible.value = false
    infoPlacement.value = LiveInfoPlacement.NONE
    // Set last. Once true, the BackHandler and the root preview handler stand aside, the effect
    // above clears the router handlers, and the dialog is composed.
    showSupportReport.value = true
}

// VOD records its position and leaves. Live closes an open panel, then hides the HUD, then
// returns to the guide.
private fun handleFullscreenBack(
    liveMode: Boolean,
    vodPlayer: ExoPlayer,
    onPlaybackProgress: (Long, Long, Boolean) -> Unit,
    onBack: () -> Unit,
    panel: MutableState<LivePlayerPanel>,
    onOpenGuide: () -> Unit,
    guideTransitionLocked: MutableState<Boolean>,
    hudVisible: MutableState<Boolean>,
    infoPlacement: MutableState<LiveInfoPlacement>
) {
    if (!liveMode) {
        // VOD saves progress with the completed flag false, using 0 for an unknown duration,
        // before handing back to the caller.
        val duration = vodPlayer.duration.takeIf { it > 0L } ?: 0L
        onPlaybackProgress(maxOf(vodPlayer.currentPosition, 0L), duration, false)
        onBack()
        return
    }
    when {
        // Each Back removes one layer: an open panel first, then the visible HUD, and only then
        // the guide. A HISTORY panel closes straight to the video here, not to the deck.
        panel.value != LivePlayerPanel.NONE -> panel.value = LivePlayerPanel.NONE
        hudVisible.value -> hudVisible.value = false
        else -> openGuideOnce(onOpenGuide, guideTransitionLocked, panel, hudVisible, infoPlacement)
    }
}

// Seeks the VOD player by a step. Steps within one burst add up from the position the burst
// started at, so three quick presses of +10 land 30 s ahead; the target is kept within 0 and the
// known duration.
private fun seekVodBy(
    vodPlayer: ExoPlayer,
    seekAccumulatorSeconds: MutableState<Int>,
    seekBurstBasePositionMs: MutableState<Long>,
    positionMs: MutableState<Long>,
    transportFeedback: MutableState<String?>,
    transportFeedbackRefresh: MutableState<Int>,
    hudVisible: MutableState<Boolean>,
    hudRefresh: MutableState<Int>,
    seconds: Int
) {
    // Only the first press of a burst reads the player's position as the base. Later presses reuse
    // it, so the player moving during the burst does not shift the steps.
    if (seekAccumulatorSeconds.value == 0) seekBurstBasePositionMs.value = maxOf(vodPlayer.currentPosition, 0L)
    seekAccumulatorSeconds.value += seconds
    // An unknown duration puts no upper limit on the target.
    val duration = vodPlayer.duration.takeIf { it > 0L } ?: Long.MAX_VALUE
    // With a base of 50 000 ms and a total of -70 s, the raw target is -20 000, which becomes 0.
    // With a base of 95 000, a total of +30 and a duration of 110 000, the target becomes 110 000.
    val target = (seekBurstBasePositionMs.value + seekAccumulatorSeconds.value * 1000L).coerceIn(0L, duration)
    vodPlayer.seekTo(target)
    // Written at once so the HUD shows the target before the next 350 ms poll reads the player.
    positionMs.value = target
    val total = seekAccumulatorSeconds.value
    // Shows the running burst total with a sign: three forward presses give +30s, two back presses
    // give -20s, and forward then back gives +0s.
    transportFeedback.value = if (total >= 0) "+${total}s" else "${total}s"
    transportFeedbackRefresh.value += 1
    hudVisible.value = true
    hudRefresh.value += 1
}

// Playback heads-up display overlaid on the video: clock, title, technical badges,
// buffered/played progress bar and the time and transport state readout.
@Composable
private fun BoxScope.VodPlaybackHud(
    item: MediaEntry?,
    player: ExoPlayer,
    positionMs: Long,
    durationMs: Long,
    bufferedPositionMs: Long,
    transportFeedback: String?,
) {
    // A negative duration is treated as 0. The position is clamped into 0..duration when the
    // duration is known, and only kept non-negative otherwise.
    val safeDuration = durationMs.coerceAtLeast(0L)
    val safePosition = positionMs.coerceIn(0L, safeDuration.takeIf { it > 0L } ?: Long.MAX_VALUE)
    // 30 000 ms played of 120 000 gives 0.25; with no known duration the bar stays empty.
    val progressFraction = if (safeDuration > 0L) {
        (safePosition.toFloat() / safeDuration.toFloat()).coerceIn(0f, 1f)
    } else {
        0f
    }
    // The buffered mark never falls behind the played mark, so the lighter bar always reaches at
    // least as far as the gold one.
    val bufferedFraction = if (safeDuration > 0L) {
        (bufferedPositionMs.coerceAtLeast(safePosition).toFloat() / safeDuration.toFloat()).coerceIn(0f, 1f)
    } else {
        0f
    }
    // An episode with a series, season and episode number shows as Series - S01E05 - Name, with
    // both numbers padded to two digits. An episode with only a series name shows as Series -
    // Name, and anything else shows just its name. A null item gets a fixed label.
    val title = item?.let { selectedItem ->
        if (selectedItem.type == ContentType.EPISODE &&
            selectedItem.seriesName.isNotBlank() &&
            selectedItem.season > 0 &&
            selectedItem.episodeNumber > 0
        ) {
            "${selectedItem.seriesName} - S${selectedItem.season.toString().padStart(2, '0')}E${selectedItem.episodeNumber.toString().padStart(2, '0')} - ${selectedItem.name}"
        } else if (selectedItem.type == ContentType.EPISODE && selectedItem.seriesName.isNotBlank()) {
            "${selectedItem.seriesName} - ${selectedItem.name}"
        } else {
            selectedItem.name
        }
    } ?: "SeldeVo Player"
    val videoFormat = player.videoFormat
    // Read during composition, so the date and time change only when this HUD recomposes, which
    // happens as the position poll feeds in new values.
    val currentDateTime = SimpleDateFormat("EEE, MMM d, h:mm a", Locale.getDefault()).format(Date())

    Text(
        text = currentDateTime,
        modifier = Modifier
            .align(Alignment.TopEnd)
            .padding(top = 18.dp, end = 24.dp),
        color = Color.White.copy(alpha = 0.88f),
        fontSize = 10.sp,
    )

    Column(
        modifier = Modifier
            .align(Alignment.BottomCenter)
            .fillMaxWidth()
            .background(
                Brush.verticalGradient(
                    listOf(
                        Color.Transparent,
                        Color.Black.copy(alpha = 0.58f),
                        Color.Black.copy(alpha = 0.94f),
                    ),
                ),
            )
            .padding(start = 34.dp, end = 34.dp, top = 64.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                modifier = Modifier.weight(1f).padding(end = 14.dp),
                text = title,
                color = Color.White,
                fontSize = 19.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                fontWeight = FontWeight.SemiBold,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.Top) {
                // Resolution appears only when the format is known with positive width and height.
                // Frame rate appears only when positive and is truncated, so 29.97 shows as 29
                // FPS.
                if (videoFormat?.width != null && videoFormat.width > 0 && videoFormat.height > 0) {
                    VodTechBadge("${videoFormat.width}x${videoFormat.height}")
                }
                if (videoFormat?.frameRate != null && videoFormat.frameRate > 0f) {
                    VodTechBadge("${videoFormat.frameRate.toInt()} FPS")
                }
            }
        }

        // The track is drawn first, then the buffered fill, then the played fill. Later children
        // draw on top, so the gold played part covers the start of the buffered part. A fraction
        // of 0 draws no fill.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(4.dp)
                .background(Color.White.copy(alpha = 0.16f), RoundedCornerShape(50)),
        ) {
            if (bufferedFraction > 0f) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth(bufferedFraction)
                        .fillMaxHeight()
                        .background(Color.White.copy(alpha = 0.34f), RoundedCornerShape(50)),
                )
            }
            if (progressFraction > 0f) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth(progressFraction)
                        .fillMaxHeight()
                        .background(luxGold, RoundedCornerShape(50)),
                )
            }
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                modifier = Modifier.weight(1f),
                text = "${formatPlayerTime(safePosition)} / ${formatPlayerTime(safeDuration)}",
                color = Color.White,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
            )
            // A seek or play/pause label wins while present; otherwise the player's current state
            // is shown.
            val transportLabel = transportFeedback ?: if (player.isPlaying) "Playing" else "Paused"
            Box(
                modifier = Modifier
                    .background(Color.White.copy(alpha = 0.10f), RoundedCornerShape(20.dp))
                    .border(1.dp, Color.White.copy(alpha = 0.10f), RoundedCornerShape(20.dp))
                    .padding(horizontal = 12.dp, vertical = 5.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = transportLabel,
                    color = Color.White.copy(alpha = 0.90f),
                    fontSize = 10.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
            // Balances the weighted time text on the left, so the transport label sits centred in
            // the row.
            Spacer(Modifier.weight(1f))
        }
    }
}

// Player overlay helpers: a VOD technical badge, a formatter for playback
// times, and the live-now banner with the entry name and programme title.

@Composable
private fun VodTechBadge(text: String) {
    // Light badge for short technical text such as resolution or frame rate.
    Box(
        modifier = Modifier
            .background(Color(0xFFD8EEE8), RoundedCornerShape(3.dp))
            .padding(horizontal = 5.dp, vertical = 2.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        Text(
            text = text,
            color = Color(0xFF23333A),
            fontSize = 7.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

private fun formatPlayerTime(valueMs: Long): String {
    // Zero or negative times, including an unknown duration passed in as 0, show as 0:00.
    if (valueMs <= 0L) return "0:00"
    // Keeps whole seconds, rounded down: 3 725 400 ms is 1 h 2 min 5 s.
    val total = valueMs / 1000L; val h = total / 3600L; val m = (total % 3600L) / 60L; val s = total % 60L
    // Hours appear only when present, giving 1:02:05. Shorter times show minutes unpadded and
    // seconds padded, so 65 000 ms is 1:05. Locale.US keeps the digits ASCII.
    return if (h > 0L) String.format(Locale.US, "%d:%02d:%02d", h, m, s) else String.format(Locale.US, "%d:%02d", m, s)
}

@Composable
private fun LiveNowBug(item: MediaEntry?, program: EpgProgram?) {
    // Has no alignment, so it sits in the top-start corner of the player box. The outer padding
    // before the background leaves a margin around the dark plate.
    Column(
        modifier = Modifier
            .padding(18.dp)
            .background(Color.Black.copy(alpha = 0.62f), RoundedCornerShape(10.dp))
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(item?.name ?: "LIVE TV", color = luxText, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        // The program line appears only when there is a current program.
        program?.let { Text(it.title, color = luxMuted, fontSize = 10.sp, maxLines = 1, overflow = TextOverflow.Ellipsis) }
    }
}

@Composable
private fun ChannelListPanel(channels: List<MediaEntry>, current: MediaEntry?, epgByChannel: Map<String, List<EpgProgram>>, onTune: (MediaEntry) -> Unit, onClose: () -> Unit) {
    // Seconds since the epoch, to match EPG startEpoch/endEpoch. It is read once per composition, so
    // the shown program only changes when the panel recomposes.
    val nowSec = System.currentTimeMillis() / 1000
    val focus = remember { FocusRequester() }
    val listState = rememberLazyListState()
    // Starts on the playing channel, or on row 0 when that channel is not in the list. It is reset
    // when the list or the current id changes.
    var selectedIndex by remember(channels, current?.id) {
        mutableStateOf(channels.indexOfFirst { it.id == current?.id }.coerceAtLeast(0))
    }

    // On open, and whenever the list size or the playing channel changes, the selection returns to
    // the playing channel and the list jumps there without animation. Focus is requested 50 ms
    // later, even with an empty list, and a failed request is ignored.
    LaunchedEffect(channels.size, current?.id) {
        if (channels.isNotEmpty()) {
            selectedIndex = channels.indexOfFirst { it.id == current?.id }.coerceAtLeast(0)
            listState.scrollToItem(selectedIndex.coerceIn(0, channels.lastIndex))
        }
        delay(50)
        runCatching { focus.requestFocus() }
    }

    // Keep the selected row on screen while browsing with the remote.
    LaunchedEffect(selectedIndex, channels.size) {
        if (channels.isEmpty()) return@LaunchedEffect
        // Visibility is judged from the items laid out at this moment, and scrolling is animated
        // only when the selected row is off screen.
        val info = listState.layoutInfo.visibleItemsInfo
        val visible = info.isNotEmpty() && selectedIndex >= info.first().index && selectedIndex <= info.last().index
        if (!visible) listState.animateScrollToItem(selectedIndex.coerceIn(0, channels.lastIndex))
    }

    fun chooseSelected() {
        // getOrNull makes OK do nothing on an empty list.
        channels.getOrNull(selectedIndex)?.let(onTune)
    }

    Column(
        modifier = Modifier
            .fillMaxHeight()
            .width(390.dp)
            .background(Color(0xF20A0F14))
            .border(1.dp, luxLine)
            .focusRequester(focus)
            .focusable()
            .onPreviewKeyEvent { event ->
                if (event.key !in setOf(Key.DirectionUp, Key.DirectionDown, Key.Enter, Key.DirectionCenter)) return@onPreviewKeyEvent false
                // Moves happen on key-down, so a held key repeats. Key-ups of the four keys are
                // consumed too, and other keys pass on untouched.
                if (event.type == KeyEventType.KeyDown) {
                    when (event.key) {
                        // Up and Down stop at the first and last rows rather than wrapping.
                        Key.DirectionUp -> if (channels.isNotEmpty()) selectedIndex = (selectedIndex - 1).coerceAtLeast(0)
                        Key.DirectionDown -> if (channels.isNotEmpty()) selectedIndex = (selectedIndex + 1).coerceAtMost(channels.lastIndex)
                        Key.Enter, Key.DirectionCenter -> chooseSelected()
                    }
                }
                true
            }
            .padding(14.dp)
    ) {
        Text("CHANNELS", color = luxGold, fontSize = 10.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.4.sp)
        Text("↑ / ↓ browse • OK tunes • LEFT groups • BACK closes", color = luxMuted, fontSize = 9.sp, modifier = Modifier.padding(top = 2.dp, bottom = 10.dp))
        LazyColumn(Modifier.weight(1f), state = listState, verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // Rows are keyed by channel id, so each id may appear only once in the list.
            itemsIndexed(channels, key = { _, item -> item.id }) { index, item ->
                val selected = index == selectedIndex
                val active = item.id == current?.id
                // The range is inclusive. With programs 100..200 and 200..300 at nowSec 200, the
                // first one in list order wins.
                val program = epgByChannel[item.id].orEmpty().firstOrNull { nowSec in it.startEpoch..it.endEpoch }
                Row(
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(10.dp))
                        .background(when { selected -> luxGold.copy(alpha = 0.22f); active -> luxGold.copy(alpha = 0.10f); else -> Color.Transparent })
                        .border(1.dp, if (selected) luxGold else Color.Transparent, RoundedCornerShape(10.dp))
                        .clickable { selectedIndex = index; onTune(item) }
                        .padding(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    AsyncImage(
                        model = item.image,
                        contentDescription = null,
                        modifier = Modifier
                            .size(34.dp)
                            .clip(RoundedCornerShape(7.dp))
                            .background(Color.Black.copy(alpha = 0.24f)),
                        contentScale = ContentScale.Fit
                    )
                    Column(Modifier.weight(1f)) {
                        Text(item.name, color = if (active) luxGold else Color(0xFFF5F5ED), fontSize = 12.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        // The subtitle falls back from the program airing now to the category id,
                        // then to a fixed label when that is blank.
                        Text(program?.title ?: item.categoryId.ifBlank { "Live channel" }, color = if (selected) Color(0xFF1A1A14) else LuxMuted, fontSize = 9.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                    // Only the playing channel gets the LIVE marker and a gold name.
                    if (active) Text("LIVE", color = luxGreen, fontSize = 8.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
        Spacer(Modifier.height(8.dp)); Text("BACK • CLOSE", color = luxMuted, fontSize = 9.sp, fontWeight = FontWeight.Bold)
    }

}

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
        // A category id not found in the list also selects row 0, the same as null.
        mutableStateOf(
            when (val sel = selectedCategory) {
                null -> 0
                else -> {
                    val idx = categories.indexOfFirst { it.id == sel }
                    if (idx >= 0) idx + 1 else 0
                }
            }
        )
    }

    // Always at least 1 because of the leading row, so the rowCount checks below always pass and
    // rowCount - 1 is a valid index.
    val rowCount = 1 + categories.size

    // Focus + anclar posición al abrir: scrollToItem es inmediato (sin animación).
    //
    // key(categories.size, selectedCategory) — re-corre cuando cambia la lista o el
    // grupo activo, para anclar y enfocar el ítem activo.
    LaunchedEffect(categories.size, selectedCategory) {
        // Applies the same mapping again inside the effect, then jumps to that row at once and
        // requests focus 50 ms later.
        selectedIndex.value = when (val sel = selectedCategory) {
            null -> 0
            else -> categories.indexOfFirst { it.id == sel }.let { if (it >= 0) it + 1 else 0 }
        }
        if (rowCount > 0) {
            listState.scrollToItem(
                index = selectedIndex.value.coerceIn(0, rowCount - 1)
            )
        }
        delay(50)
        runCatching { menuFocus.requestFocus() }
    }

    // Solo desplaza si la fila seleccionada no está visible.
    LaunchedEffect(selectedIndex.value, rowCount) {
        if (rowCount <= 0) return@LaunchedEffect
        val visibleItems = listState.layoutInfo.visibleItemsInfo
        if (visibleItems.isEmpty() ||
            selectedIndex.value < visibleItems.first().index ||
            selectedIndex.value > visibleItems.last().index
        ) {
            listState.animateScrollToItem(
                index = selectedIndex.value.coerceIn(0, rowCount - 1)
            )
        }
    }

    // The handler closes over the MutableState rather than its value, so it reads the current row
    // on each key even though it is remembered.
    val menuKey = remember(selectedIndex, rowCount, onSelect, categories) {
        { event: KeyEvent ->
            val consumed = event.key in setOf(
                Key.DirectionUp, Key.DirectionDown,
                Key.Enter, Key.DirectionCenter
            )
            if (consumed) {
                if (event.type == KeyEventType.KeyDown) {
                    when (event.key) {
                        // Moves happen on key-down and stop at the ends: Up from row 0 stays at 0,
                        // and Down stops at the last category.
                        Key.DirectionUp -> selectedIndex.value =
                            (selectedIndex.value - 1).coerceAtLeast(0)
                        Key.DirectionDown -> selectedIndex.value =
                            (selectedIndex.value + 1).coerceAtMost((rowCount - 1).coerceAtLeast(0))
                        // OK on row 0 selects all groups by reporting null; row n reports the id
                        // of category n - 1, so row 3 sends the third category's id. Selecting
                        // does not close this panel itself; the caller switches panels.
                        Key.Enter, Key.DirectionCenter -> when (val idx = selectedIndex.value) {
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
            .border(1.dp, luxLine)
            .focusRequester(menuFocus)
            .focusable()
            .onPreviewKeyEvent(menuKey)
            .padding(14.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = "GROUPS",
            color = luxGold,
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 1.4.sp
        )
        Text(
            text = "↑ / ↓ browse • OK selects • RIGHT channels • BACK closes",
            color = luxMuted,
            fontSize = 9.sp,
            modifier = Modifier.padding(top = 2.dp, bottom = 10.dp)
        )

        LazyColumn(
            state = listState,
            verticalArrangement = Arrangement.spacedBy(4.dp),
            modifier = Modifier.weight(1f)
        ) {
            // Index -1 ("All") has no category, so it is reported as null.
            groupListPanelItems(
                categories = categories,
                selectedCategory = selectedCategory.orEmpty(),
                selectedIndex = selectedIndex,
                onSelect = { index -> onSelect(categories.getOrNull(index)?.id) },
                listScope = this
            )
        }

        Spacer(Modifier.height(8.dp))
        Text("BACK • CLOSE", color = luxMuted, fontSize = 9.sp, fontWeight = FontWeight.Bold)
    }
}

private fun groupListPanelIndexGet(
    selectedIndex: MutableState<Int>,
) = selectedIndex.value

private fun groupListPanelIndexSet(
    selectedIndex: MutableState<Int>,
    value: Int,
) {
    selectedIndex.value = value
}

// Fills the group list: a leading "all" entry followed by one row per category, keyed by id.
private fun groupListPanelItems(
    categories: List<Category>,
    selectedCategory: String,
    selectedIndex: MutableState<Int>,
    onSelect: (Int) -> Unit,
    listScope: LazyListScope,
) {
    listScope.item {
        // The All row is active when no category is selected, which the caller passes as an empty
        // string. Clicking it sets row 0 and reports index -1.
        GroupListRow(name = "All", active = selectedCategory.isEmpty(), selected = selectedIndex.value == 0) {
            selectedIndex.value = 0
            onSelect(-1)
        }
    }
    // Lazy list keys must be unique, so duplicate category ids would throw. Active is matched by
    // id, like the selected row.
    listScope.itemsIndexed(categories, key = { _, item -> item.id }) { index, item ->
        GroupListRow(name = item.name, active = item.id == selectedCategory, selected = selectedIndex.value == index + 1) {
            selectedIndex.value = index + 1
            onSelect(index)
        }
    }
}

@Composable
private fun GroupListRow(
    name: String,
    active: Boolean,
    selected: Boolean,
    onClick: () -> Unit,
) {
    // The selected row and the active group share a fill colour; only the selected row gets the
    // gold border.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(
                color = if (selected || active) Color(0xFF21303C) else Color.Transparent,
                shape = RoundedCornerShape(8.dp),
            )
            .border(1.dp, if (selected) luxGold else Color.Transparent, RoundedCornerShape(8.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 10.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        Text(name, color = if (selected || active) LuxText else LuxMuted, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

// Bottom control deck: current channel and programme, a hint line, and a row of actions and recent channels.
// The first action gets focus shortly after the deck appears.
@Composable
private fun BoxScope.ControlDeckPanel(item:MediaEntry?,program:EpgProgram?,recentChannels:List<MediaEntry>,isFavorite:Boolean,onGuide:()->Unit,onHistory:()->Unit,onFavorite:()->Unit,onSearch:()->Unit,onReport:()->Unit,onSettings:()->Unit,onTune:(MediaEntry)->Unit,onClose:()->Unit){
    val firstAction=remember{FocusRequester()}
    // Focus moves to the GUIDE button 40 ms after the deck first appears, and only then; a failed
    // request is ignored.
    LaunchedEffect(Unit){delay(40);runCatching{firstAction.requestFocus()}}
    Column(
        Modifier.align(Alignment.BottomCenter).fillMaxWidth().background(Color(0xEE0A0F14)).border(1.dp,luxLine).padding(horizontal=18.dp,vertical=14.dp),
        verticalArrangement=Arrangement.spacedBy(10.dp)
    ){
        Row(Modifier.fillMaxWidth(),verticalAlignment=Alignment.Bottom,horizontalArrangement=Arrangement.SpaceBetween){
            Column(Modifier.weight(1f),verticalArrangement=Arrangement.Top){
                Text(item?.name?:"LIVE TV",color=luxMuted,fontSize=10.sp,fontWeight=FontWeight.Bold)
                Text(program?.title?:"No program information",color=luxText,fontSize=20.sp,fontWeight=FontWeight.SemiBold,maxLines=1,overflow=TextOverflow.Ellipsis)
                // Start and end times appear only when a current program exists, formatted with
                // the local clock pattern of time().
                if(program!=null)Text("${time(program.startEpoch)} – ${time(program.endEpoch)}",color=luxMuted,fontSize=10.sp)
            }
            Text("LONG OK • CONTROLS",color=luxGold,fontSize=9.sp,fontWeight=FontWeight.Bold)
        }
        LazyRow(horizontalArrangement=Arrangement.spacedBy(9.dp)){
            item{LuxButton("GUIDE",onGuide,focusRequester=firstAction)}
            item{LuxButton("HISTORY",onHistory)}
            item{LuxButton(if(isFavorite)"REMOVE ♥" else "FAVORITE",onFavorite)}
            item{LuxButton("SEARCH",onSearch)}
            item{LuxButton("REPORT",onReport)}
            item{LuxButton("SETTINGS",onSettings)}
            // Every recent channel gets a button, with its name cut to 16 characters and the
            // button keyed by id, so each id may appear only once. The live HUD shows at most six.
            if(recentChannels.isNotEmpty())items(recentChannels,key={it.id}){recent->LuxButton(recent.name.take(16),{onTune(recent)})}
            item{LuxButton("CLOSE",onClose)}
        }
    }
}

// Watch history panel: a bordered column on the left edge that lists recently tuned
// channels and a button back to the controls.
@Composable
private fun BoxScope.HistoryPanel(
    channels: List<MediaEntry>,
    current: MediaEntry?,
    epgByChannel: Map<String, List<EpgProgram>>,
    onTune: (MediaEntry) -> Unit,
    onClose: () -> Unit
) {
    // Epoch seconds, to match the EPG startEpoch and endEpoch values. It is read once per
    // composition, so every row tests the same instant and the current program only updates on
    // recomposition.
    val now = System.currentTimeMillis() / 1000L
    // Left-side card at 82% of the screen height. The list takes the space left between the header
    // and the back button.
    Column(
        modifier = Modifier
            .align(Alignment.CenterStart)
            .padding(start = 24.dp)
            .width(430.dp)
            .fillMaxHeight(0.82f)
            .background(Color(0xF20A0F14), RoundedCornerShape(16.dp))
            .border(1.dp, tv.seldevo.nativeplayer.ui.theme.luxLine, RoundedCornerShape(16.dp))
            .padding(14.dp)
    ) {
        Text("WATCH HISTORY", color = luxGold, fontSize = 10.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.4.sp)
        Text("Recently tuned channels", color = luxMuted, fontSize = 9.sp, modifier = Modifier.padding(top = 2.dp, bottom = 10.dp))
        // An empty history shows a centred note instead of a list.
        if (channels.isEmpty()) {
            Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                Text("No recent channels yet", color = luxMuted, fontSize = 12.sp)
            }
        } else {
            LazyColumn(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                // Keys are the channel id with a history: prefix, so each channel may still appear
                // only once. The playing channel is marked both selected and current, and its
                // program is matched with an inclusive start..end range.
                items(channels, key = { "history:${it.id}" }) { channel ->
                    ChannelListRow(
                        channel = channel,
                        program = epgByChannel[channel.id].orEmpty().firstOrNull { now in it.startEpoch..it.endEpoch },
                        selected = current?.id == channel.id,
                        current = current?.id == channel.id,
                        onClick = { onTune(channel) }
                    )
                }
            }
        }
        Spacer(Modifier.height(8.dp))
        // Runs onClose, which the caller maps back to the control deck.
        SmallAction("BACK TO CONTROLS", onClose)
    }
}

// Live-TV control overlay: a bottom bar with the current channel and programme details,
// a key hint, and a lazy row built from the recent channels and the action callbacks.
@Composable
private fun BoxScope.LiveControlHud(
    item: MediaEntry?,
    program: EpgProgram?,
    recentChannels: List<MediaEntry>,
    isFavorite: Boolean,
    onGuide: () -> Unit,
    onHistory: () -> Unit,
    onFavorite: () -> Unit,
    onSearch: () -> Unit,
    onReport: () -> Unit,
    onSettings: () -> Unit,
    onTune: (MediaEntry) -> Unit,
    onClose: () -> Unit,
    onInteraction: () -> Unit
) {
    // Focus goes to the GUIDE tile 60 ms after the HUD appears, once per showing.
    val firstAction = remember { FocusRequester() }
    LaunchedEffect(Unit) {
        delay(60)
        runCatching { firstAction.requestFocus() }
    }
    Column(
        modifier = Modifier
            .align(Alignment.BottomCenter)
            .fillMaxWidth()
            .background(Color(0xE60A0F14))
            .border(1.dp, LuxLine)
            .onPreviewKeyEvent {
                // Sees each key-down aimed at any tile first and reports it, so the auto-hide
                // timer restarts. It returns false so the tiles still receive the key.
                if (it.type == KeyEventType.KeyDown) onInteraction()
                false
            }
            .padding(horizontal = 18.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(9.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Bottom
        ) {
            Column(Modifier.weight(1f)) {
                Text(item?.name ?: "LIVE TV", color = LuxMuted, fontSize = 9.sp, fontWeight = FontWeight.Bold)
                Text(program?.title ?: "No program information", color = LuxText, fontSize = 18.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                if (program != null) {
                    Text("${time(program.startEpoch)} – ${time(program.endEpoch)}", color = LuxMuted, fontSize = 9.sp)
                }
            }
            Text(
                "D-PAD TO MOVE  •  OK TO SELECT  •  BACK TO HIDE",
                color = LuxGold,
                fontSize = 8.sp,
                fontWeight = FontWeight.Bold
            )
        }
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            liveControlRow(
                recentChannels,
                onGuide,
                firstAction,
                onHistory,
                isFavorite,
                onFavorite,
                onSearch,
                onReport,
                onSettings,
                item,
                onTune,
                onClose
            )
        }
    }
}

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
    // Shows at most six recent channels, in list order, keyed by the channel id with a hud:
    // prefix.
    val visibleChannels = recentChannels.take(6)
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
 * Carries the HUD's focus requester, which makes GUIDE the tile that gets initial focus.
 */
@Composable
private fun liveControlGuideTile(onGuide: () -> Unit, firstAction: FocusRequester) =
    ControlTile("▦", "GUIDE", onGuide, Modifier.focusRequester(firstAction))

@Composable
private fun liveControlHistoryTile(onHistory: () -> Unit) = ControlTile("↺", "HISTORY", onHistory)

/**
 * Symbol and label switch together with the favourite state, and the same callback toggles either
 * way.
 */
@Composable
private fun liveControlFavoriteTile(isFavorite: Boolean, onFavorite: () -> Unit) =
    ControlTile(if (isFavorite) "♥" else "♡", if (isFavorite) "REMOVE FAVORITE" else "FAVORITE", onFavorite)

@Composable
private fun liveControlSearchTile(onSearch: () -> Unit) = ControlTile("⌕", "SEARCH", onSearch)

@Composable
private fun liveControlReportTile(onReport: () -> Unit) = ControlTile("!", "REPORT", onReport)

@Composable
private fun liveControlSettingsTile(onSettings: () -> Unit) = ControlTile("⚙", "SETTINGS", onSettings)

@Composable
private fun liveControlCloseTile(onClose: () -> Unit) = ControlTile("✕", "CLOSE", onClose)

@Composable
private fun liveControlChannelContent(channel: MediaEntry, current: MediaEntry?, onSelect: (MediaEntry) -> Unit) =
    RecentChannelTile(channel, channel.id == current?.id) { onSelect(channel) }

@Composable
private fun ControlTile(
    symbol: String,
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // onFocusChanged comes before focusable so it sees that node's focus. The flag swaps the fill,
    // border and text colours.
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

@Composable
fun RecentChannelTile(channel: MediaEntry, current: Boolean, onClick: () -> Unit) {
    // Focus outranks the playing state for the fill and border colours. The top label depends only
    // on whether the channel is playing.
    var focused by remember { mutableStateOf(false) }
    Column(
        modifier = Modifier.width(150.dp).height(76.dp)
            .background(if (focused) Color(0xFF304451) else if (current) Color(0xFF1A3542) else Color(0xFF1B252E), RoundedCornerShape(10.dp))
            .border(1.dp, if (focused) luxGold else if (current) Color(0xFF3C7088) else luxLine, RoundedCornerShape(10.dp))
            .onFocusChanged { focused = it.isFocused }
            .focusable()
            .clickable(onClick = onClick)
            .padding(10.dp),
        verticalArrangement = Arrangement.SpaceBetween,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = if (current) "NOW PLAYING" else "RECENT",
            color = if (current) luxGold else luxMuted,
            fontSize = 8.sp,
            fontWeight = FontWeight.Bold,
        )
        Text(
            text = channel.name,
            color = luxText,
            fontSize = 10.sp,
            fontWeight = FontWeight.SemiBold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
        )
    }
}

@Composable
private fun HudTile(symbol: String, label: String) {
    // Display-only tile with no focus or click handling.
    Column(
        modifier = Modifier.width(95.dp).height(62.dp)
            .background(Color(0xCC1B252E), RoundedCornerShape(8.dp))
            .border(1.dp, luxLine, RoundedCornerShape(8.dp))
            .padding(8.dp),
        verticalArrangement = Arrangement.SpaceBetween,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(symbol, color = luxText, fontSize = 17.sp, fontWeight = FontWeight.Bold)
        Text(label, color = luxMuted, fontSize = 8.sp, fontWeight = FontWeight.Bold, maxLines = 1)
    }
}

// Private composables of the player screen: a recent-channel tile
// and a small focusable action button, both drawn with their own borders and highlights.

@Composable
private fun HudRecentTile(channel: MediaEntry, current: Boolean) {
    // Display-only recent-channel tile; the playing channel gets a LIVE label and a tinted fill
    // and border.
    Column(
        modifier = Modifier
            .width(120.dp)
            .height(62.dp)
            .background(
                if (current) Color(0xCC1A3542) else Color(0xCC1B252E),
                RoundedCornerShape(8.dp),
            )
            .border(1.dp, if (current) Color(0xFF3C7088) else luxLine, RoundedCornerShape(8.dp))
            .padding(8.dp),
        verticalArrangement = Arrangement.SpaceBetween,
    ) {
        Text(if (current) "LIVE" else "RECENT", color = if (current) luxGold else luxMuted, fontSize = 7.sp, fontWeight = FontWeight.Bold)
        Text(channel.name, color = luxText, fontSize = 8.sp, fontWeight = FontWeight.SemiBold, maxLines = 2, overflow = TextOverflow.Ellipsis)
    }
}

@Composable
private fun SmallAction(
    label: String,
    onClick: () -> Unit,
) {
    // Uses the same focus pattern as ControlTile, drawn as a full-width bar.
    var focused by remember { mutableStateOf(false) }
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(if (focused) Color(0xFF2E4050) else luxPanel, RoundedCornerShape(9.dp))
            .border(1.dp, if (focused) luxGold else luxLine, RoundedCornerShape(9.dp))
            .onFocusChanged { focused = it.isFocused }
            .focusable()
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 10.dp),
    ) {
        Text(label, color = if (focused) luxGold else luxText, fontSize = 10.sp, fontWeight = FontWeight.Bold)
    }
}

@Composable
private fun BoxScope.ProgramInfoBottom(item: MediaEntry?, program: EpgProgram?) {
    // The outer padding sits before the background, leaving a 24 dp margin around the card; the
    // inner 16 dp pads the text.
    Column(
        modifier = Modifier
            .align(Alignment.BottomCenter)
            .fillMaxWidth()
            .padding(24.dp)
            .background(Color(0xE811161C), RoundedCornerShape(14.dp))
            .border(1.dp, luxLine, RoundedCornerShape(14.dp))
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = item?.name ?: "LIVE TV",
            color = LuxGold,
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold,
        )
        Text(
            text = program?.title ?: "No program information",
            color = luxText,
            fontSize = 19.sp,
            fontWeight = FontWeight.SemiBold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        if (program != null) {
            Text(
                text = "${time(program.startEpoch)} – ${time(program.endEpoch)}",
                color = luxMuted,
                fontSize = 10.sp,
            )
            // The description appears only when it has visible text, up to two lines here against
            // four in the top-right card.
            if (program.description.isNotBlank()) {
                Text(
                    text = program.description,
                    modifier = Modifier.padding(top = 5.dp),
                    color = LuxMuted,
                    fontSize = 11.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                )
            }
        }
    }
}

@Composable
private fun BoxScope.ProgramInfoTopRight(item: MediaEntry?, program: EpgProgram?) {
    // The 390 dp width includes the top and end padding, which sits outside the dark card.
    Column(
        modifier = Modifier
            .align(Alignment.TopEnd)
            .width(390.dp)
            .padding(top = 26.dp, end = 26.dp)
            .background(Color(0xED11161C), RoundedCornerShape(14.dp))
            .border(1.dp, luxLine, RoundedCornerShape(14.dp))
            .padding(14.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(text = "PROGRAM INFO", color = luxGold, fontSize = 9.sp, fontWeight = FontWeight.Bold)
        Text(text = item?.name ?: "LIVE TV", color = luxMuted, fontSize = 9.sp)
        Text(
            text = program?.title ?: "No program information",
            modifier = Modifier.padding(top = 4.dp),
            color = LuxText,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
        )
        if (program != null) {
            Text(text = "${time(program.startEpoch)} – ${time(program.endEpoch)}", color = luxMuted, fontSize = 9.sp)
            if (program.description.isNotBlank()) {
                Text(
                    text = program.description,
                    modifier = Modifier.padding(top = 5.dp),
                    color = LuxMuted,
                    fontSize = 10.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 4,
                )
            }
        }
    }
}

// Formats an epoch time in seconds as a short local clock string.
private fun time(epoch: Long) =
    SimpleDateFormat("h:mm a", Locale.getDefault()).format(Date(epoch * 1000))

// Draws a single channel entry with its current programme and a live marker.
@Composable
private fun ChannelListRow(
    channel: MediaEntry,
    program: EpgProgram?,
    current: Boolean,
    selected: Boolean,
    onClick: () -> Unit
) {
    // Selected outranks current for the fill colour, and only selected adds the gold border.
    val bg =
        when {
            selected -> Color(0xFF253746)
            current -> Color(0xFF172630)
            else -> Color.Transparent
        }
    Row(
        Modifier.fillMaxWidth()
            .background(bg, RoundedCornerShape(8.dp))
            .border(1.dp, if (selected) LuxGold else Color.Transparent, RoundedCornerShape(8.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(Modifier.weight(1f)) {
            Text(
                channel.name,
                color = LuxText,
                fontSize = 12.sp,
                fontWeight = if (selected || current) FontWeight.Bold else FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Text(
                program?.title ?: "No program information",
                color = LuxMuted,
                fontSize = 9.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
        // LIVE marks the current channel whether or not it is selected.
        if (current) {
            Text("LIVE", color = luxGold, fontSize = 8.sp, fontWeight = FontWeight.Bold)
        }
    }
}
