/*
 * Builds the home screen of a TV-style player from state passed in by its caller: a header, a hero
 * panel with an account summary, an optional Continue Watching row, and a row of Browse tiles. The
 * screen keeps no data of its own and reports each user action through its callbacks. It holds
 * only two pieces of local UI state, the entry awaiting removal and the row's remove mode. A
 * card's OK-hold timer turns on remove mode, a later press picks a candidate, and a confirmation
 * dialog hands that candidate to onRemoveContinue. The file also builds private quick-pick rows
 * from a seed list, has small tile composables, and formats the account's expiration value.
 */
package tv.seldevo.nativeplayer.ui.screens

import tv.seldevo.nativeplayer.ui.theme.LuxGold
import tv.seldevo.nativeplayer.ui.theme.LuxGreen
import tv.seldevo.nativeplayer.ui.theme.LuxMuted
import tv.seldevo.nativeplayer.ui.theme.LuxText
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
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
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import coil.compose.AsyncImage
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import tv.seldevo.nativeplayer.AppScreen
import tv.seldevo.nativeplayer.model.HouseholdProfile
import tv.seldevo.nativeplayer.model.MediaEntry
import tv.seldevo.nativeplayer.model.PlaybackProgress
import tv.seldevo.nativeplayer.model.SessionInfo
import tv.seldevo.nativeplayer.ui.components.LuxButton
import tv.seldevo.nativeplayer.ui.components.LuxCard
import tv.seldevo.nativeplayer.ui.theme.luxGold
import tv.seldevo.nativeplayer.ui.theme.luxGreen
import tv.seldevo.nativeplayer.ui.theme.luxLine
import tv.seldevo.nativeplayer.ui.theme.luxMuted
import tv.seldevo.nativeplayer.ui.theme.luxPanel
import tv.seldevo.nativeplayer.ui.theme.luxPanel2
import tv.seldevo.nativeplayer.ui.theme.luxText

@Composable
fun HomeScreen(
    session: SessionInfo?,
    activeProfile: HouseholdProfile,
    profilesCount: Int,
    lastPlayed: MediaEntry?,
    continueWatching: List<PlaybackProgress>,
    sportsLiveCount: Int,
    sportsChannelCount: Int,
    sportsScanning: Boolean,
    sportsBackgroundLoading: Boolean,
    sportsBackgroundCategory: String,
    sportsBackgroundReady: Boolean,
    onNavigate: (AppScreen) -> Unit,
    onResume: (MediaEntry) -> Unit,
    onContinue: (PlaybackProgress) -> Unit,
    onRemoveContinue: (PlaybackProgress) -> Unit,
    onProfiles: () -> Unit
) {
    // Progress entry awaiting removal confirmation, and whether the
    // Continue Watching row is in remove mode.
    var removeCandidate by remember { mutableStateOf<PlaybackProgress?>(null) }
    var continueRemoveMode by remember { mutableStateOf(false) }

    // Keyed on the list size, so it reruns after each removal. When the last entry goes, the row
    // disappears, and clearing the flag stops a later entry from showing up already in remove
    // mode.
    LaunchedEffect(continueWatching.size) {
        if (continueWatching.isEmpty()) continueRemoveMode = false
    }

    // Touch scrolling only on phone touch devices; other layouts stay fixed.
    val phoneTouch = isPhoneTouchDevice()
    // The scroll state is remembered on every device so its position survives recomposition, but
    // it is attached to the column only when phoneTouch is true.
    val phoneScroll = rememberScrollState()
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // Every size below comes from this one height test. At a max height of 600dp the layout is
        // compact and uses 18dp padding, a 190dp hero and 82dp tiles. At 720dp it uses 26dp, 232dp
        // and 94dp.
        val compact = maxHeight < 650.dp
        val outerPadding = if (compact) 18.dp else 26.dp
        val heroHeight = if (compact) 190.dp else 232.dp
        val tileHeight = if (compact) 82.dp else 94.dp
        Column(
            Modifier
                .fillMaxSize()
                .then(if (phoneTouch) Modifier.verticalScroll(phoneScroll) else Modifier)
                .padding(outerPadding),
            verticalArrangement = Arrangement.spacedBy(if (compact) 11.dp else 14.dp)
        ) {
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                Column {
                    Text("SELDEVO", color = luxGold, fontSize = 12.sp, fontWeight = FontWeight.Black, letterSpacing = 2.2.sp)
                    Text("Premium Television OS", color = luxMuted, fontSize = 10.sp)
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    // The label shows the profile name in capitals with a suffix. A profile called
                    // Kids reads "KIDS  •  SWITCH" when profilesCount is 2 or more, and "KIDS  •
                    // PROFILE" when it is 1 or less. Both labels call onProfiles.
                    LuxButton(
                        activeProfile.name.uppercase() + "  •  " + if (profilesCount > 1) "SWITCH" else "PROFILE",
                        onProfiles
                    )
                    LuxButton("⚙  SETTINGS", { onNavigate(AppScreen.SETTINGS) })
                }
            }
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(heroHeight)
                    .background(
                        Brush.horizontalGradient(listOf(Color(0xFF25333E), Color(0xFF121820), Color(0xFF090C11))),
                        RoundedCornerShape(24.dp)
                    )
                    .border(1.dp, luxGold.copy(alpha = 0.24f), RoundedCornerShape(24.dp))
                    .padding(horizontal = if (compact) 24.dp else 32.dp, vertical = if (compact) 18.dp else 24.dp)
            ) {
                // The text column takes 67% of the hero's inner width at the start edge, and the
                // fixed-width account panel is aligned to the end edge of the same Box.
                Column(
                    Modifier
                        .align(Alignment.CenterStart)
                        .fillMaxWidth(0.67f)
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Box(Modifier.size(7.dp).background(luxGreen, RoundedCornerShape(50)))
                        Spacer(Modifier.width(7.dp))
                        Text("READY FOR ${activeProfile.name.uppercase()}", color = luxGold, fontSize = 9.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.2.sp)
                    }
                    Spacer(Modifier.height(7.dp))
                    Text("Your TV. Your lineup. Your progress.", color = luxText, fontSize = if (compact) 30.sp else 38.sp, fontWeight = FontWeight.Light, lineHeight = if (compact) 34.sp else 42.sp)
                    Spacer(Modifier.height(6.dp))
                    Text(
                        "Live TV, sports, movies and series with household profiles and instant resume.",
                        color = luxMuted, fontSize = if (compact) 11.sp else 13.sp
                    )
                    Spacer(Modifier.height(if (compact) 10.dp else 14.dp))
                    // The secondary hero action is chosen in order. A non-empty continueWatching
                    // list wins and resumes its first entry. Otherwise lastPlayed is offered, with
                    // its name cut to 18 characters in the label. With neither, only WATCH LIVE is
                    // shown.
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        LuxButton(text = "WATCH LIVE", primary = true, onClick = { onNavigate(AppScreen.LIVE) })
                        if (continueWatching.isNotEmpty()) {
                            LuxButton("CONTINUE WATCHING", { onContinue(continueWatching.first()) })
                        } else if (lastPlayed != null) {
                            LuxButton("RESUME ${lastPlayed.name.take(18)}", { onResume(lastPlayed) })
                        }
                    }
                }
                Column(
                    Modifier
                        .align(Alignment.CenterEnd)
                        .width(if (compact) 235.dp else 282.dp)
                        .background(Color(0xA1121820), RoundedCornerShape(18.dp))
                        .border(1.dp, luxLine, RoundedCornerShape(18.dp))
                        .padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(7.dp)
                ) {
                    Text("ACCOUNT", color = luxMuted, fontSize = 8.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.1.sp)
                    // A null session shows an empty username line instead of hiding the line.
                    Text(session?.username ?: "", color = luxText, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    // The status falls back to "Connected" when the session or its status is null.
                    Text("${session?.status ?: "Connected"}  •  Profile: ${activeProfile.name}", color = luxGold, fontSize = 9.sp)
                    // The connections line appears only when maxConnections is above zero, and a
                    // null session counts as zero.
                    if ((session?.maxConnections ?: 0) > 0) Text("Connections ${session?.activeConnections}/${session?.maxConnections}", color = luxMuted, fontSize = 9.sp)
                    // Expiration is skipped when it is blank, exactly "0", or the text "null" in
                    // any letter case. Any other value goes through formatExpiration, which leaves
                    // non-numeric text as it is.
                    session?.expiration?.takeIf { it.isNotBlank() && it != "0" && !it.equals("null", true) }?.let {
                        Text("Expires ${formatExpiration(it)}", color = luxMuted, fontSize = 9.sp)
                    }
                }
            }
            // The heading and the row are both omitted when there is nothing to continue. The
            // right-hand hint switches to remove-mode instructions while continueRemoveMode is on.
            if (continueWatching.isNotEmpty()) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
                    Text("Continue Watching", color = luxText, fontSize = if (compact) 16.sp else 19.sp, fontWeight = FontWeight.SemiBold)
                    Text(
                        if (continueRemoveMode) "REMOVE MODE  •  OK TO REMOVE  •  BACK WHEN DONE"
                        else "${activeProfile.name}'s history",
                        color = if (continueRemoveMode) luxGold else luxMuted,
                        fontSize = 9.sp,
                        fontWeight = if (continueRemoveMode) FontWeight.Bold else FontWeight.Normal
                    )
                }
                LazyRow(
                    Modifier
                        .fillMaxWidth()
                        .height(if (compact) 112.dp else 132.dp),
                    horizontalArrangement = Arrangement.spacedBy(9.dp)
                ) {
                    // Keys combine item type and id, so a movie and an episode that share an id
                    // stay distinct. LazyRow needs distinct keys, so the list is expected to hold
                    // each type and id pair once.
                    items(
                        continueWatching,
                        key = { "cw:${it.item.type}:${it.item.id}" }
                    ) { progress ->
                        ContinueWatchingCard(
                            progress = progress,
                            autoFocus = continueWatching.indexOf(progress) == 0,
                            removeMode = continueRemoveMode,
                            onClick = {
                                if (continueRemoveMode) removeCandidate = progress
                                else onContinue(progress)
                            },
                            onLongPress = { continueRemoveMode = true },
                            onRemove = { removeCandidate = progress },
                            onExitRemoveMode = { continueRemoveMode = false }
                        )
                    }
                }
            }
            Text("Browse", color = luxText, fontSize = if (compact) 16.sp else 19.sp, fontWeight = FontWeight.SemiBold)
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(9.dp), verticalAlignment = Alignment.Top) {
                // The first matching case wins. With 3 live games and 40 feeds it reads "3 live •
                // 40 feeds". With no live games it shows the scanning text while sportsScanning is
                // true, then "40 feeds ready". With no feeds it shows the default line.
                val sportsSubtitle = when {
                    sportsLiveCount > 0 -> "$sportsLiveCount live • $sportsChannelCount feeds"
                    sportsScanning -> "Scanning today's EPG"
                    sportsChannelCount > 0 -> "$sportsChannelCount feeds ready"
                    else -> "Games + team feeds"
                }
                HomeTile("LIVE TV", "Full guide + preview", Modifier.weight(1f).height(tileHeight)) { onNavigate(AppScreen.LIVE) }
                SportsHomeTile(
                    subtitle = sportsSubtitle,
                    loading = sportsBackgroundLoading,
                    loadingCategory = sportsBackgroundCategory,
                    ready = sportsBackgroundReady,
                    modifier = Modifier.weight(1.08f).height(tileHeight)
                ) { onNavigate(AppScreen.SPORTS) }
                HomeTile("MOVIES", "Complete VOD library", Modifier.weight(1f).height(tileHeight)) { onNavigate(AppScreen.MOVIES) }
                HomeTile("SERIES", "Resume + next episode", Modifier.weight(1f).height(tileHeight)) { onNavigate(AppScreen.SERIES) }
                HomeTile("FAVORITES", "${activeProfile.name}'s TV guide", Modifier.weight(1f).height(tileHeight)) { onNavigate(AppScreen.FAVORITES) }
                HomeTile("SETTINGS", "Player + guide + profiles", Modifier.weight(1f).height(tileHeight)) { onNavigate(AppScreen.SETTINGS) }
            }
        }
    }

    // The dialog is composed after the layout whenever a candidate is set. Both confirm and
    // dismiss clear the candidate, which closes the dialog. Remove mode stays on after a removal,
    // so several entries can be removed in a row.
    removeCandidate?.let { candidate ->
        RemoveContinueWatchingDialog(
            progress = candidate,
            onRemove = {
                onRemoveContinue(candidate)
                removeCandidate = null
            },
            onDismiss = { removeCandidate = null }
        )
    }
}

// OK must stay held this long to count as a long press (here and in the guide).
internal const val menuHoldDelayMs = 550L

// Card for a recently watched item, with its focus, hold-to-select and
// remove-mode key handling.
@Composable
private fun ContinueWatchingCard(
    progress: PlaybackProgress,
    autoFocus: Boolean,
    removeMode: Boolean,
    onClick: () -> Unit,
    onLongPress: () -> Unit,
    onRemove: () -> Unit,
    onExitRemoveMode: () -> Unit,
) {
    val item = progress.item
    // An episode that has not been started yet is the next one to watch
    val nextEpisodeMode = progress.positionMs <= 0L && item.type.name == "EPISODE"
    var focused by remember { mutableStateOf(false) }
    var selectHeld by remember { mutableStateOf(false) }
    var longPressTriggered by remember { mutableStateOf(false) }
    // The hold timer job is kept in state so a key-up and the dispose handler can both cancel it.
    var holdJob by remember { mutableStateOf<Job?>(null) }
    val scope = rememberCoroutineScope()
    val focusRequester = remember { FocusRequester() }
    // The first card of the row takes focus when the row appears.
    LaunchedEffect(autoFocus) { if (autoFocus) runCatching { focusRequester.requestFocus() } }

    // Cancels a pending hold timer when the card leaves composition, so onLongPress cannot fire
    // for a card that is gone.
    DisposableEffect(Unit) { onDispose { holdJob?.cancel() } }

    Box(
        modifier = Modifier
            .width(235.dp)
            .fillMaxHeight()
            .scale(if (focused) 1.008f else 1f)
            .clip(RoundedCornerShape(18.dp))
            .background(if (focused) Color(0xFF202631) else luxPanel)
            .border(1.dp, if (focused) luxGold else luxLine, RoundedCornerShape(18.dp))
            .focusRequester(focusRequester)
            .onFocusChanged { focused = it.isFocused }
            .focusable()
            .onPreviewKeyEvent { event ->
                if (removeMode && event.key == Key.Back) {
                    // In remove mode, Back is consumed on both key-down and key-up so it does not
                    // also reach any outer back handling. Remove mode is left only on the down
                    // event.
                    if (event.type == KeyEventType.KeyDown) onExitRemoveMode()
                    return@onPreviewKeyEvent true
                }
                // Only Enter and DirectionCenter are handled here. Arrow keys and all other keys
                // return false and pass on, so focus can still move between cards.
                if (event.key !in setOf(Key.Enter, Key.DirectionCenter)) {
                    return@onPreviewKeyEvent false
                }
                // In remove mode the key-down is consumed with no action, and the removal starts
                // on key-up. The up is skipped if this same press turned remove mode on. Holding
                // OK for 600ms fires the timer at 550ms, which sets longPressTriggered and enters
                // remove mode. The release then lands here with the flag set, so it only resets
                // state.
                if (removeMode) {
                    when (event.type) {
                        KeyEventType.KeyDown -> Unit
                        KeyEventType.KeyUp -> {
                            val enteredRemoveModeFromThisHold = longPressTriggered
                            selectHeld = false
                            holdJob?.cancel()
                            holdJob = null
                            longPressTriggered = false
                            if (!enteredRemoveModeFromThisHold) {
                                onRemove()
                            }
                        }
                        else -> return@onPreviewKeyEvent false
                    }
                    return@onPreviewKeyEvent true
                }
                when (event.type) {
                    KeyEventType.KeyDown -> {
                        // Holding a key can deliver repeated key-downs. The selectHeld guard lets
                        // only the first one start the timer.
                        if (!selectHeld) {
                            selectHeld = true
                            longPressTriggered = false
                            holdJob?.cancel()
                            // If the key is still down after menuHoldDelayMs, the press becomes a
                            // long press. Clearing selectHeld here stops the timer from firing
                            // twice for the same hold.
                            holdJob = scope.launch {
                                delay(menuHoldDelayMs)
                                if (selectHeld) {
                                    longPressTriggered = true
                                    selectHeld = false
                                    onLongPress()
                                }
                            }
                        }
                    }
                    KeyEventType.KeyUp -> {
                        // A release before 550ms finds the timer cancelled and the flag false, so
                        // onClick runs. A release after the timer fired suppresses the click.
                        // Either way the flags reset for the next press.
                        val wasLongPress = longPressTriggered
                        selectHeld = false
                        holdJob?.cancel()
                        holdJob = null
                        longPressTriggered = false
                        if (!wasLongPress) {
                            onClick()
                        }
                    }
                    else -> return@onPreviewKeyEvent false
                }
                // Returning true consumes the select key events handled above, so nothing later in
                // the modifier chain acts on them again.
                true
            }
            .clickable {
                // Touch and pointer clicks split the same way as keys, but have no hold gesture.
                // On touch, remove mode can therefore only be entered through the keys.
                if (removeMode) onRemove() else onClick()
            },
    ) {
        Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            Box(
                Modifier
                    .width(86.dp)
                    .fillMaxHeight()
                    .background(luxPanel2),
            ) {
                // A blank image string is passed to the loader as null instead of an empty URL.
                AsyncImage(
                    model = item.image.ifBlank { null },
                    contentDescription = item.name,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            }
            Column(
                modifier = Modifier
                    .weight(1f)
                    .padding(11.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(if (nextEpisodeMode) "NEXT EPISODE" else "CONTINUE", color = luxGold, fontSize = 8.sp, fontWeight = FontWeight.Bold)
                // The series name is shown when present. Movies and entries without a series name
                // fall back to the item name.
                Text(item.seriesName.ifBlank { item.name }, color = luxText, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, overflow = TextOverflow.Ellipsis, maxLines = 2)
                // The episode line is shown only when both season and episode number are positive.
                if (item.season > 0 && item.episodeNumber > 0) {
                    Text("S${item.season} E${item.episodeNumber}  •  ${item.name}", color = luxMuted, fontSize = 9.sp, overflow = TextOverflow.Ellipsis, maxLines = 1)
                }
                if (progress.durationMs > 0 && progress.positionMs > 0) {
                    // The percentage is position divided by duration. For example, 1,800,000ms of
                    // 7,200,000ms is 0.25, shown as 25%. coerceIn caps a position past the end at
                    // 100, and the surrounding check hides the line when either value is zero or
                    // negative.
                    val percent = ((progress.positionMs.toDouble() / progress.durationMs) * 100).toInt().coerceIn(0, 100)
                    Text("$percent% watched", color = luxMuted, fontSize = 8.sp)
                }
                // The key hint shows only on the focused card, and its text follows the current
                // mode.
                if (focused) {
                    Text(
                        if (removeMode) "OK • REMOVE   BACK • DONE" else "HOLD OK • OPTIONS",
                        color = if (removeMode) luxGold else luxMuted,
                        fontSize = 7.sp,
                        maxLines = 1,
                    )
                }
            }
        }
        // While remove mode is on, every card in the row shows the remove badge, not just the
        // focused one.
        if (removeMode) {
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(7.dp)
                    .size(25.dp)
                    .background(Color(0xFFD84B4B), RoundedCornerShape(50)),
                contentAlignment = Alignment.Center,
            ) {
                Text("×", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}

// Confirmation dialog that asks whether an item should be removed from the Continue Watching row.
@Composable
private fun RemoveContinueWatchingDialog(
    progress: PlaybackProgress,
    onRemove: () -> Unit,
    onDismiss: () -> Unit
) {
    val removeFocus = remember { FocusRequester() }
    // Records whether a select key-down has happened inside this dialog. The key handler reads it
    // to decide which key-ups to swallow.
    var selectReady by remember { mutableStateOf(false) }

    // Waits 80ms before asking for focus on REMOVE. runCatching drops the failure that
    // requestFocus raises if the requester is not attached yet.
    LaunchedEffect(Unit) {
        kotlinx.coroutines.delay(80)
        runCatching { removeFocus.requestFocus() }
    }

    Dialog(onDismissRequest = onDismiss) {
        // Swallows a select key-up that arrives before any select key-down inside the dialog.
        val keyHandler = remember {
            { event: KeyEvent ->
                val isSelect = event.key == Key.DirectionCenter || event.key == Key.Enter || event.key == Key.NumPadEnter
                // Trace: a key-up arriving first is consumed because selectReady is still false. A
                // later key-down sets the flag and returns false, so the focused button receives
                // it. The matching key-up then passes through as well. NumPadEnter counts as
                // select here, unlike on the card.
                if (isSelect && event.type == KeyEventType.KeyDown) {
                    selectReady = true
                    false
                } else {
                    isSelect && event.type == KeyEventType.KeyUp && !selectReady
                }
            }
        }

        Column(
            modifier = Modifier
                .onPreviewKeyEvent(keyHandler)
                .widthIn(min = 520.dp, max = 700.dp)
                .background(Color(0xFF111820), RoundedCornerShape(18.dp))
                .border(1.dp, luxGold.copy(alpha = 0.70f), RoundedCornerShape(18.dp))
                .padding(22.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            Text(
                "CONTINUE WATCHING",
                color = luxGold,
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 1.2.sp
            )
            Text(
                "Remove from Continue Watching?",
                color = luxText,
                fontSize = 22.sp,
                fontWeight = FontWeight.SemiBold
            )
            Text(
                progress.item.seriesName.ifBlank { progress.item.name },
                color = luxText,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
            Text(
                "This only removes it from this profile's Continue Watching row. It does not delete the movie, episode or series.",
                color = luxMuted,
                fontSize = 11.sp
            )
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                // REMOVE is the button that receives the delayed initial focus. CANCEL calls the
                // same onDismiss as the dialog's own dismiss request.
                LuxButton("REMOVE", onClick = onRemove, modifier = Modifier.focusRequester(removeFocus), illuminateOnFocus = true)
                LuxButton("CANCEL", onClick = onDismiss)
            }
        }
    }
}

/**
 * Three seed entries, one movie and two series, each with an empty stream URL and a null plot and
 * stream id. The recommendation calls below use them as input.
 */
private val quickPickSeedLibraryItems = listOf(
    VodItem(
        id = 90107,
        streamId = null,
        name = "Interstellar",
        plot = null,
        streamUrl = "",
        group = "Sci-Fi Movies",
        isSeries = false,
        year = "2014",
        posterUrl = "https://www.themoviedb.org/t/p/w500/gEU2QniE6E77NI6lCU6MxlNBvIx.jpg",
        backdropUrl = "https://www.themoviedb.org/t/p/w500/xJHokMbljvjADYdit5fK5VQsXEG.jpg"
    ),
    VodItem(
        id = 5687,
        streamId = null,
        name = "Sherlock",
        plot = null,
        streamUrl = "",
        group = "Thriller Series",
        isSeries = true,
        year = "2010",
        posterUrl = "https://www.themoviedb.org/t/p/w500/stTPZwWuAR1ZHFpYKJabyagt0Xi.jpg",
        backdropUrl = "https://www.themoviedb.org/t/p/w500/bQy7CURenKmjaz6lKitIslVOY5h.jpg"
    ),
    VodItem(
        id = 66732,
        streamId = null,
        name = "Stranger Things",
        plot = null,
        streamUrl = "",
        group = "Sci-Fi Series",
        isSeries = true,
        year = "2016",
        posterUrl = "https://www.themoviedb.org/t/p/w500/uOOtwVbSr4QDjAGIifLDwpb2Pdl.jpg",
        backdropUrl = "https://www.themoviedb.org/t/p/w500/56v2KjBlU4XaOv9rVYEQypROD7P.jpg"
    )
)

/**
 * Each provider's cards are computed once, when the file's top-level values are initialized. From
 * the three seeds, the movie matches get the one non-series entry and the series matches get the
 * two series entries.
 */
private val quickPickProviders = listOf(
    QuickPickProvider(
        id = "recommendations",
        title = "OTHERS WATCHED",
        subtitle = "Based on popular picks for Mixed",
        cards = InternalRecommendations.otherUsersWatched(QuickPickType.MIXED)
    ),
    QuickPickProvider(
        id = "movie_matches",
        title = "MOVIE MATCHES FOR YOU",
        subtitle = "Top picks from your listed movies",
        cards = InternalRecommendations.movieMatchesForYou(quickPickSeedLibraryItems)
    ),
    QuickPickProvider(
        id = "series_matches",
        title = "SERIES MATCHES FOR YOU",
        subtitle = "More titles to binge next",
        cards = InternalRecommendations.seriesMatchesForYou(quickPickSeedLibraryItems)
    ),
    QuickPickProvider(
        id = "kids",
        title = "KIDS SHOWS",
        subtitle = "Popular kid-friendly picks",
        cards = InternalRecommendations.kidsShows()
    ),
    QuickPickProvider(
        id = "docu_picks",
        title = "DOCU PICKS",
        subtitle = "Popular documentary and docuseries picks",
        cards = InternalRecommendations.docuPicks()
    ),
    QuickPickProvider(
        id = "netflix_releases",
        title = "NETFLIX NEW RELEASES",
        subtitle = "Fresh releases on Netflix",
        cards = InternalRecommendations.netflixNewReleases()
    ),
    QuickPickProvider(
        id = "disney_releases",
        title = "DISNEY NEW RELEASES",
        subtitle = "Fresh releases on Disney+",
        cards = InternalRecommendations.disneyNewReleases()
    ),
    QuickPickProvider(
        id = "hbo_releases",
        title = "MAX NEW RELEASES",
        subtitle = "Fresh releases on Max",
        cards = InternalRecommendations.hboNewReleases()
    ),
    QuickPickProvider(
        id = "prime_releases",
        title = "PRIME NEW RELEASES",
        subtitle = "Fresh releases on Prime Video",
        cards = InternalRecommendations.primeNewReleases()
    )
)

// The quick-pick rows above are shown nowhere yet; these are only the types they name. The seed
// list is declared first because file-level vals initialize in order.
private data class VodItem(
    val id: Int,
    val streamId: Int?,
    val name: String,
    val plot: String?,
    val streamUrl: String,
    val group: String,
    val isSeries: Boolean,
    val year: String,
    val posterUrl: String,
    val backdropUrl: String,
)

private enum class QuickPickType { MIXED }

/**
 * One titled quick-pick row. id names the row, and cards holds its items in the order the
 * recommendation call returned them.
 */
private data class QuickPickProvider(val id: String, val title: String, val subtitle: String, val cards: List<VodItem>)

// The curated lists are not in these sources, so only the seed-based matches return cards.
private object InternalRecommendations {
    fun otherUsersWatched(type: QuickPickType): List<VodItem> = emptyList()
    /**
     * Both seed-based matches keep the seed order. filterNot keeps entries whose isSeries is
     * false, and filter keeps those where it is true.
     */
    fun movieMatchesForYou(seeds: List<VodItem>): List<VodItem> = seeds.filterNot { it.isSeries }
    fun seriesMatchesForYou(seeds: List<VodItem>): List<VodItem> = seeds.filter { it.isSeries }
    fun kidsShows(): List<VodItem> = emptyList()
    fun docuPicks(): List<VodItem> = emptyList()
    fun netflixNewReleases(): List<VodItem> = emptyList()
    fun disneyNewReleases(): List<VodItem> = emptyList()
    fun hboNewReleases(): List<VodItem> = emptyList()
    fun primeNewReleases(): List<VodItem> = emptyList()
}

/**
 * Plain read and write access to a MutableState<Boolean>. Writing the value notifies Compose
 * readers of that state, as any state write does.
 */
fun readSelectReady(selectReady: MutableState<Boolean>): Boolean = selectReady.value
fun writeSelectReady(selectReady: MutableState<Boolean>, value: Boolean) { selectReady.value = value }

/**
 * Same card layout as HomeTile, plus a status indicator. A spinner while loading takes precedence
 * over the green check shown when ready, and neither appears otherwise.
 */
@Composable         private fun SportsHomeTile(subtitle: String, loading: Boolean, loadingCategory: String, ready: Boolean, modifier: Modifier, onClick: () -> Unit) {
    LuxCard(modifier = modifier, onClick = onClick) {
            Column(modifier = Modifier.padding(13.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(7.dp)) {
                    Text("SPORTS", color = LuxGold, fontSize = 9.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.05.sp)
                    when { loading -> CircularProgressIndicator(modifier = Modifier.size(12.dp), color = LuxGold, strokeWidth = 1.7.dp); ready -> Text("✓", color = LuxGreen, fontSize = 11.sp, fontWeight = FontWeight.Black); else -> Unit }
                }
                // The status line below resolves as follows. Loading with a category named
                // Football reads "Loading Football…". Loading with a blank category reads
                // "Building Game Center…". When not loading, ready reads "GAME CENTER READY" in
                // green, and otherwise the line shows "OPEN  →" in muted text.
                Text(subtitle, color = luxText, fontSize = 11.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // Status line: names the category being loaded when known, otherwise the general state
                Text(if (loading) loadingCategory.takeIf { it.isNotBlank() }?.let { "Loading $it…" } ?: if (loading) "Building Game Center…" else if (ready) "GAME CENTER READY" else "OPEN  →" else if (ready) "GAME CENTER READY" else "OPEN  →", color = if (ready && !loading) LuxGreen else LuxMuted, fontSize = 8.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}

/**
 * Generic Browse tile: a gold title, a one-line subtitle cut with an ellipsis, and a fixed "OPEN
 * →" footer. LuxCard supplies the click handling.
 */
@Composable
private fun HomeTile(title: String, subtitle: String, modifier: Modifier, onClick: () -> Unit) {
    LuxCard(modifier = modifier, onClick = onClick) {
        Column(modifier = Modifier.padding(13.dp), verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start) {
            Text(title, color = luxGold, fontSize = 9.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.05.sp)
            Text(subtitle, color = LuxText, fontSize = 11.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text("OPEN  →", color = luxMuted, fontSize = 8.sp)
        }
    }
}

// Formats an epoch-seconds string as a date; returns the input unchanged if it isn't a number or can't be formatted.
internal fun formatExpiration(raw: String): String {
    // A non-numeric string is returned unchanged. A number is treated as seconds, multiplied by
    // 1000 to get the milliseconds Date expects, and formatted in the device's default locale as
    // an abbreviated month, the day and a four-digit year. Any formatting failure also returns the
    // raw input.
    val m = raw.toLongOrNull() ?: return raw
    return runCatching { SimpleDateFormat("MMM d, yyyy", Locale.getDefault()).format(Date(m * 1000)) }.getOrDefault(raw)
}
