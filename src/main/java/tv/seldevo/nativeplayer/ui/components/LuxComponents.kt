/*
 * Compose building blocks for a TV interface: a themed backdrop, a busy overlay, and a button, nav
 * item, card and poster card that restyle themselves from their own focus state, plus a Media3
 * video surface. Players are built by buildSeldeVoPlayer, which picks buffer durations, a byte
 * target, HTTP timeouts and a media source factory from a preset name and a VOD flag.
 * rememberSeldeVoPlayer and VideoSurface tie such a player to composition. VideoSurface either
 * owns its player or draws one passed in, loads the URL, retries after errors with a growing
 * delay, and hosts a PlayerView through AndroidView. Ownership decides who stops and releases a
 * player.
 */
package tv.seldevo.nativeplayer.ui.components

import android.app.ActivityManager
import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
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
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import coil.compose.AsyncImage
import kotlinx.coroutines.delay
import tv.seldevo.nativeplayer.BuildConfig
import tv.seldevo.nativeplayer.R
import tv.seldevo.nativeplayer.data.PlaybackBufferBudget
import tv.seldevo.nativeplayer.model.MediaEntry
import tv.seldevo.nativeplayer.ui.theme.luxBg
import tv.seldevo.nativeplayer.ui.theme.luxGold
import tv.seldevo.nativeplayer.ui.theme.luxLine
import tv.seldevo.nativeplayer.ui.theme.luxMuted
import tv.seldevo.nativeplayer.ui.theme.luxPanel
import tv.seldevo.nativeplayer.ui.theme.luxPanel2
import tv.seldevo.nativeplayer.ui.theme.luxText

// Fades the content in once when it first enters composition.
@Composable
fun Modifier.panelReveal(): Modifier {
    var revealed by remember { mutableStateOf(false) }
    // Alpha starts at 0 and animates to 1 over 120 ms once revealed flips; because revealed is
    // remembered and the effect is keyed on Unit, recompositions never replay the fade.
    val alpha by animateFloatAsState(if (revealed) 1f else 0f, tween(120), label = "panel-reveal")
    LaunchedEffect(Unit) { revealed = true }
    return this.graphicsLayer { this.alpha = alpha }
}

/**
 * Paints a full-size radial gradient, centred on the box by default, that runs through three
 * colours out to a 1650 px radius, and draws the content on top at the top-start corner.
 */
@Composable
fun LuxBackground(content: @Composable () -> Unit) {
    Box(
        modifier = Modifier.fillMaxSize().background(
            Brush.radialGradient(
                listOf(Color(0xFF202B35), Color(0xFF111820), luxBg),
                radius = 1650f
            )
        ),
        contentAlignment = Alignment.TopStart
    ) {
        content()
    }
}

@Composable
fun LuxButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    primary: Boolean = false,
    enabled: Boolean = true,
    focusRequester: FocusRequester? = null,
    illuminateOnFocus: Boolean = false
) {
    // Set by onFocusChanged below and drives every visual choice in this button.
    var focused by remember { mutableStateOf(false) }
    // Illumination needs all three conditions, so a disabled or unfocused button, or one that did
    // not opt in, never lights up.
    val illuminated = enabled && focused && illuminateOnFocus
    // Focus alone grows the button by 0.8 %; illumination grows it by 2.5 %.
    val scale = if (illuminated) 1.025f else if (focused) 1.008f else 1f
    // Branch order matters: illumination overrides the primary fill, and a primary button keeps
    // its gold fill even while focused.
    val bg = when {
        illuminated -> Color(0xFFFFE28A)
        primary -> luxGold
        focused -> Color(0xFF2A303A)
        else -> Color(0x14FFFFFF)
    }
    // Dark text on the light primary and illuminated fills, theme text otherwise.
    val fg = if (primary || illuminated) Color(0xFF191714) else luxText
    val shape = RoundedCornerShape(14.dp)

    // Clip comes before the fills so they take the rounded shape, and padding comes last so the
    // click area includes it.
    Box(
        modifier = modifier
            .scale(scale)
            .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier)
            .onFocusChanged { focused = it.isFocused }
            .clip(shape)
            .background(bg)
            .then(
                if (focused && !primary) {
                    // Adds a faint top sheen over the base fill, but only for focused non-primary
                    // buttons.
                    Modifier.background(
                        Brush.verticalGradient(
                            listOf(Color.White.copy(alpha = 0.10f), Color.Transparent)
                        )
                    )
                } else {
                    Modifier
                }
            )
            .border(
                width = if (illuminated) 2.dp else 1.dp,
                color = if (illuminated) Color.White else if (focused) luxGold else luxLine,
                shape = shape
            )
            .clickable(enabled = enabled, onClick = onClick)
            .heightIn(min = 52.dp)
            .padding(horizontal = 20.dp, vertical = 12.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text,
            color = if (enabled) fg else luxMuted,
            fontSize = 14.sp,
            fontWeight = if (illuminated) FontWeight.Bold else FontWeight.SemiBold,
            lineHeight = 22.sp,
            softWrap = false,
            maxLines = 1
        )
    }
}

@Composable
fun LuxNavItem(
    text: String,
    active: Boolean,
    requestFocus: Boolean = false,
    modifier: Modifier = Modifier,
    focusRequester: FocusRequester? = null,
    onClick: () -> Unit
) {
    var focused by remember { mutableStateOf(false) }
    val internalFocusRequester = remember { FocusRequester() }
    // A caller-supplied requester takes precedence, so the caller can move focus here itself;
    // otherwise a private one is used.
    val requester = focusRequester ?: internalFocusRequester
    // Keyed on requestFocus, so focus is requested on first composition when it is true and again
    // each time it turns true; runCatching swallows any exception the request throws.
    LaunchedEffect(requestFocus) {
        if (requestFocus) runCatching { requester.requestFocus() }
    }
    // Active or focused items share the tinted fill, but only focus widens the border to 2 dp and
    // makes it visible, so focus can be told apart from the active state.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .focusRequester(requester)
            .clip(RoundedCornerShape(12.dp))
            .background(if (active || focused) Color(0x1FE8C38B) else Color.Transparent)
            .border(
                width = if (focused) 2.dp else 1.dp,
                color = if (focused) luxGold else Color.Transparent,
                shape = RoundedCornerShape(12.dp)
            )
            .onFocusChanged { focused = it.isFocused }
            .focusable()
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The active item gets a small gold dot and a 10 dp gap before its label.
        if (active) {
            Box(
                modifier = Modifier
                    .size(6.dp)
                    .clip(RoundedCornerShape(50))
                    .background(luxGold)
            )
            Spacer(Modifier.width(10.dp))
        }
        Text(
            text,
            color = if (active || focused) luxText else luxMuted,
            fontWeight = if (active) FontWeight.Bold else FontWeight.Medium
        )
    }
}

@Composable
fun LuxCard(
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
    content: @Composable () -> Unit
) {
    // Focus styling matches PosterCard: a 1.2 % scale, a lighter fill and a 2 dp gold border.
    var focused by remember { mutableStateOf(false) }
    val scale = if (focused) 1.012f else 1f
    Box(
        modifier = modifier
            .scale(scale)
            .clip(RoundedCornerShape(18.dp))
            .background(if (focused) Color(0xFF26323D) else luxPanel)
            .border(if (focused) 2.dp else 1.dp, if (focused) luxGold else luxLine, RoundedCornerShape(18.dp))
            .onFocusChanged { focused = it.isFocused }
            .then(if (onClick != null) Modifier.focusable().clickable(onClick = onClick) else Modifier),
        contentAlignment = Alignment.TopStart
    ) {
        content()
    }
}

@Composable
fun PosterCard(item: MediaEntry, onClick: () -> Unit, modifier: Modifier = Modifier, onFocus: (() -> Unit)? = null) {
    var focused by remember { mutableStateOf(false) }
    val scale = if (focused) 1.012f else 1f
    Box(
        modifier = modifier
            .scale(scale)
            .clip(RoundedCornerShape(18.dp))
            .background(if (focused) Color(0xFF26323D) else luxPanel)
            .border(if (focused) 2.dp else 1.dp, if (focused) luxGold else luxLine, RoundedCornerShape(18.dp))
            .onFocusChanged {
                focused = it.isFocused
                // onFocus fires each time the card gains focus, not when it loses it.
                if (it.isFocused) onFocus?.invoke()
            }
            .focusable()
            .clickable(onClick = onClick)
    ) {
        Column {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(220.dp)
                    .background(luxPanel2)
            ) {
                AsyncImage(
                    model = item.image.takeIf { it.isNotBlank() },
                    contentDescription = item.name,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop
                )
                // A 32 dp dark gradient along the bottom edge of the image area.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(32.dp)
                        .align(Alignment.BottomCenter)
                        .background(Brush.verticalGradient(listOf(Color.Transparent, Color.Black.copy(alpha = 0.28f))))
                )
                // The placeholder is the upper-cased first character of the name; an empty name
                // gives empty text.
                if (item.image.isBlank()) {
                    Text(
                        item.name.take(1).uppercase(),
                        modifier = Modifier.align(Alignment.Center),
                        color = Color.White.copy(alpha = 0.25f),
                        fontSize = 52.sp
                    )
                }
            }
            Text(
                item.name,
                modifier = Modifier.padding(start = 12.dp, top = 10.dp, end = 12.dp, bottom = 2.dp),
                color = luxText,
                fontWeight = FontWeight.SemiBold,
                fontSize = 14.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
            // Blank fields are dropped before joining, so year "2021" and rating "" give "2021",
            // while both present give "2021  •  7.8".
            val sub = listOf(item.year, item.rating)
                .filter { it.isNotBlank() }
                .joinToString("  •  ")
            if (sub.isNotBlank()) {
                Text(sub, modifier = Modifier.padding(horizontal = 12.dp).padding(bottom = 12.dp), color = luxMuted, fontSize = 11.sp)
            } else {
                // Keeps a bottom margin under the title when there is no subtitle line.
                Spacer(Modifier.height(10.dp))
            }
        }
    }
}

/**
 * Builds a player whose buffering and network settings depend on the preset and on whether it is
 * for VOD or live playback.
 */
private fun buildSeldeVoPlayer(context: Context, bufferPreset: String, vodOptimized: Boolean = false): ExoPlayer {
    // The cast yields null if the service is unavailable; the budget then gets a 128 memory class
    // and is told the device is low on RAM.
    val activityManager = context.applicationContext.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
    val bufferTargetBytes = PlaybackBufferBudget.targetBytes(
        vodOptimized,
        activityManager?.memoryClass ?: 128,
        activityManager?.isLowRamDevice ?: true
    )
    // Arguments are min buffer, max buffer, buffer before first playback, and buffer after a
    // rebuffer, in ms. For VOD any preset besides "Resilient", "Large" or "Balanced" (including
    // "Turbo") gets the 16 s tier; for live, any preset besides the named ones (including
    // "Balanced") gets the 7 s tier.
    val loadControl = DefaultLoadControl.Builder().also { builder ->
        if (vodOptimized) {
            when (bufferPreset) {
                "Resilient", "Large" -> builder.setBufferDurationsMs(30_000, 120_000, 900, 2_500)
                "Balanced" -> builder.setBufferDurationsMs(22_000, 90_000, 650, 1_800)
                else -> builder.setBufferDurationsMs(16_000, 75_000, 450, 1_350)
            }
            // VOD keeps 5 s behind the playhead, not aligned to keyframes, for short backward
            // seeks.
            builder.setBackBuffer(5_000, false)
        } else {
            when (bufferPreset) {
                "Small", "Turbo" -> builder.setBufferDurationsMs(8_000, 30_000, 250, 1_800)
                "Large", "Resilient" -> builder.setBufferDurationsMs(12_000, 50_000, 350, 2_200)
                else -> builder.setBufferDurationsMs(7_000, 30_000, 250, 1_500)
            }
        }
        builder.setTargetBufferBytes(bufferTargetBytes)
        // Lets the time thresholds win over the byte target, so the minimum durations are still
        // buffered when the byte target is reached first.
        builder.setPrioritizeTimeOverSizeThresholds(true)
    }.build()
    // If a decoder fails to initialise, the renderer may try a lower-priority decoder.
    val renderers = DefaultRenderersFactory(context)
        .setEnableDecoderFallback(true)
    // VOD allows longer connect and read timeouts (10 s / 30 s) than live (6 s / 12 s); redirects
    // may switch between http and https.
    val http = DefaultHttpDataSource.Factory()
        .setUserAgent("SeldeVo-Native/${BuildConfig.VERSION_NAME} AndroidTV")
        .setConnectTimeoutMs(if (vodOptimized) 10_000 else 6_000)
        .setReadTimeoutMs(if (vodOptimized) 30_000 else 12_000)
        .setAllowCrossProtocolRedirects(true)
    // Both paths share the same HTTP factory; live playback goes through
    // DiagnosticMediaSourceFactory instead of the default one.
    val mediaSourceFactory: MediaSource.Factory =
        if (vodOptimized) DefaultMediaSourceFactory(http) else DiagnosticMediaSourceFactory(http)
    return ExoPlayer.Builder(context, renderers)
        .setLoadControl(loadControl)
        .setMediaSourceFactory(mediaSourceFactory)
        .build()
        .apply {
            // Playback pauses when audio output becomes noisy, such as when headphones are
            // unplugged.
            setHandleAudioBecomingNoisy(true)
        }
}

/**
 * Remembers a player built for the given buffer preset and releases it when it
 * leaves composition.
 */
@Composable
fun rememberSeldeVoPlayer(bufferPreset: String, vodOptimized: Boolean = false): ExoPlayer {
    val context = LocalContext.current
    // A new preset or VOD flag builds a new player; the effect below is keyed on the player, so
    // the replaced one is released too, not only the last.
    val player = remember(bufferPreset, vodOptimized) { buildSeldeVoPlayer(context, bufferPreset, vodOptimized) }
    DisposableEffect(player) { onDispose { player.release() } }
    return player
}

@Composable
fun VideoSurface(
    url: String?,
    modifier: Modifier = Modifier,
    autoPlay: Boolean = true,
    controller: Boolean = true,
    bufferPreset: String = "Turbo",
    externalPlayer: ExoPlayer? = null,
    startPositionMs: Long = 0L,
    managedLive: Boolean = false,
    liveCandidates: List<String> = emptyList(),
    diagnosticChannelKey: String = "",
    diagnosticChannelName: String = "Live channel",
    preferSurfaceView: Boolean = false
) {
    val context = LocalContext.current
    val ownsPlayer = externalPlayer == null
    // Keyed on bufferPreset, so a preset change builds a fresh owned player; nothing is built when
    // a shared player is passed in.
    val internalPlayer = remember(bufferPreset, ownsPlayer) {
        if (ownsPlayer) buildSeldeVoPlayer(context, bufferPreset) else null
    }
    // Cannot fail: internalPlayer is non-null exactly when externalPlayer is null.
    val player = externalPlayer ?: requireNotNull(internalPlayer)
    // Both counters are keyed on url and player, so they restart at 0 for each new source or
    // player.
    val recoverySignal = remember(url, player) { mutableStateOf(0) }
    val recoveryCount = remember(url, player) { mutableStateOf(0) }

    // Reruns whenever the URL, autoPlay, player or managed flag changes; in managed live mode this
    // effect leaves the player untouched.
    LaunchedEffect(url, autoPlay, player, managedLive) {
        if (managedLive) return@LaunchedEffect
        if (url.isNullOrBlank()) {
            // A shared player is left as it is; only an owned one is stopped.
            if (ownsPlayer) {
                player.stop()
                player.clearMediaItems()
            }
            return@LaunchedEffect
        }
        val currentUrl = player.currentMediaItem?.localConfiguration?.uri?.toString()
        // A new URL replaces the item; seeking before prepare makes the first load start at the
        // resume point.
        if (currentUrl != url) {
            player.setMediaItem(MediaItem.fromUri(url))
            if (startPositionMs > 0L) player.seekTo(startPositionMs)
            player.prepare()
        } else if (startPositionMs > 0L && player.currentPosition < 1_000L) {
            player.seekTo(startPositionMs)
        } else if (startPositionMs == 0L && player.playbackState == Player.STATE_ENDED) {
            player.seekTo(0L)
        }
        // Set last on every path that does not return, so changing only autoPlay pauses or resumes
        // without reloading.
        player.playWhenReady = autoPlay
    }

    // Errors count toward recovery only outside managed live mode, whose session recovers on its
    // own; in managed mode the counters stay at 0 and the retry effect never runs.
    DisposableEffect(player, ownsPlayer, url) {
        // The listener gets both counters; this file never increments them itself.
        val listener = VideoSurfaceRecoveryListener(managedLive, recoveryCount, recoverySignal)
        player.addListener(listener)
        RemovePlayerListenerOnDispose(player, listener)
    }

    // Keyed on the player, so swapping the owned player also stops and releases the previous one.
    DisposableEffect(player, ownsPlayer) {
        onDispose {
            // Only players created by this surface are released here.
            if (ownsPlayer) {
                player.stop()
                player.clearMediaItems()
                player.release()
            }
        }
    }

    LaunchedEffect(recoverySignal.value, url, player) {
        // Does nothing until recoverySignal rises above 0; each new value restarts the effect and
        // cancels a pending wait. The wait is recoveryCount × 300 ms with a 300 ms floor, so a
        // count of 0 or 1 waits 300 ms and 4 waits 1.2 s.
        if (recoverySignal.value <= 0 || url.isNullOrBlank()) return@LaunchedEffect
        // Back off longer the more often playback has failed.
        delay(recoveryCount.value.coerceAtLeast(1) * 300L)
        val currentUrl = player.currentMediaItem?.localConfiguration?.uri?.toString()
        // Retries only if the same URL is still loaded and the error persists; a new source or a
        // cleared error skips the retry.
        if (currentUrl == url && player.playerError != null) {
            player.prepare()
            player.playWhenReady = autoPlay
        }
    }

    val liveSessionStatus = if (managedLive) {
        rememberLivePlaybackSessionStatus(
            player,
            url,
            liveCandidates,
            autoPlay,
            diagnosticChannelKey,
            diagnosticChannelName
        )
    } else {
        null
    }

    // A shared player draws over a transparent box, so whatever lies behind shows through; an
    // owned one gets black.
    Box(
        modifier = modifier.background(if (ownsPlayer) Color.Black else Color.Transparent),
        contentAlignment = Alignment.Center
    ) {
        if (url.isNullOrBlank()) {
            Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text("Select something to watch", color = luxText, fontWeight = FontWeight.SemiBold)
                Text("SeldeVo preview", color = luxMuted, fontSize = 12.sp)
            }
        } else {
            // The factory runs only once per key, so changing preferSurfaceView discards the view
            // and inflates the other layout.
            key(preferSurfaceView) {
                AndroidView(
                    factory = { ctx ->
                        // Shared players use the live player layout unless a plain PlayerView is preferred.
                        val inflated = if (!ownsPlayer && !preferSurfaceView) {
                            LayoutInflater.from(ctx).inflate(R.layout.seldevo_live_player_view, null, false) as PlayerView
                        } else {
                            PlayerView(ctx)
                        }
                        inflated.apply {
                            this.player = player
                            useController = controller
                            controllerAutoShow = controller
                            // FIT preserves the source aspect ratio.
                            resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
                            // Only owned players show PlayerView's buffering spinner.
                            setShowBuffering(if (ownsPlayer) PlayerView.SHOW_BUFFERING_WHEN_PLAYING else PlayerView.SHOW_BUFFERING_NEVER)
                            setShutterBackgroundColor(android.graphics.Color.TRANSPARENT)
                            setBackgroundColor(android.graphics.Color.TRANSPARENT)
                            // Keeps the last frame visible while the player is reset or switching
                            // items.
                            setKeepContentOnPlayerReset(true)
                            // The view and its children refuse focus, so D-pad focus stays in the
                            // Compose tree and not on the controller.
                            isFocusable = false
                            isFocusableInTouchMode = false
                            descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
                            keepScreenOn = true
                            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                        }
                    },
                    modifier = Modifier.fillMaxSize(),
                    update = { pv ->
                        pv.player = player
                        pv.useController = controller
                        pv.controllerAutoShow = controller
                    }
                )
            }
        }

        // The status caption exists only in managed live mode, pinned to the bottom in a dark
        // pill.
        liveSessionStatus?.let { status ->
            Text(
                status,
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(12.dp)
                    .background(Color.Black.copy(alpha = 0.75f), RoundedCornerShape(6.dp))
                    .padding(horizontal = 10.dp, vertical = 6.dp),
                color = luxText,
                fontSize = 12.sp
            )
        }
    }
}

@Composable
fun BusyOverlay(show: Boolean) {
    // Composes nothing when hidden; when shown, dims the whole area by 38 % under a centred
    // spinner.
    if (!show) return
    Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.38f)), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(color = luxGold)
    }
}
