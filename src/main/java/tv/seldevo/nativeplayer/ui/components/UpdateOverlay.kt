/*
 * Shows a full-screen modal update prompt with release notes, download progress, status and error
 * text, and Update/Later buttons. The caller owns all state and passes it in as parameters; this
 * composable only renders it and reports choices through the onUpdate, onLater and onResume
 * callbacks. Shortly after the dialog appears, and whenever the download or error state changes,
 * focus moves to the Update button. A lifecycle observer reports each resume of the hosting
 * context. Later is offered only for optional updates, and never while a download runs.
 */
package tv.seldevo.nativeplayer.ui.components

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import kotlinx.coroutines.delay
import tv.seldevo.nativeplayer.data.AppUpdateInfo
import tv.seldevo.nativeplayer.ui.theme.luxGold
import tv.seldevo.nativeplayer.ui.theme.luxLine
import tv.seldevo.nativeplayer.ui.theme.luxMuted
import tv.seldevo.nativeplayer.ui.theme.luxPanel
import tv.seldevo.nativeplayer.ui.theme.luxText

/**
 * progress is read as a percentage. The bar clamps it to 0..100, but the label shows the raw
 * value.
 */
@Composable
fun UpdateOverlay(
    update: AppUpdateInfo,
    downloading: Boolean,
    progress: Int,
    status: String?,
    error: String?,
    onUpdate: () -> Unit,
    onLater: () -> Unit,
    onResume: () -> Unit
) {
    // Both requesters are remembered so that the focus effect and the focusProperties links
    // between the buttons keep referring to the same instances across recompositions.
    val updateFocus = remember { FocusRequester() }
    val laterFocus = remember { FocusRequester() }
    val context = LocalContext.current
    // This is null when the context is not a LifecycleOwner, and then no resume events are
    // observed.
    val lifecycleOwner = context as? LifecycleOwner

    // This is a no-op for a required update or during a download, so only an idle optional update
    // can be put off.
    val dismiss = {
        if (!update.required && !downloading) onLater()
    }

    // Back press and outside taps do not dismiss the dialog. With the platform default width
    // turned off, the dimmed Box below can fill the whole screen.
    Dialog(
        onDismissRequest = dismiss,
        properties = DialogProperties(dismissOnBackPress = false, dismissOnClickOutside = false, usePlatformDefaultWidth = false)
    ) {
        val focusManager = LocalFocusManager.current
        // While downloading, the Update button is disabled, so no focus is requested. Otherwise,
        // after a 140 ms wait, any existing focus is cleared before the request. runCatching
        // swallows the exception requestFocus throws if the requester is not yet attached.
        LaunchedEffect(update.versionCode, downloading, error) {
            if (downloading) return@LaunchedEffect
            delay(140)
            focusManager.clearFocus(force = true)
            runCatching { updateFocus.requestFocus() }
        }

        DisposableEffect(lifecycleOwner) {
            // Without an owner, the effect registers nothing and disposes of nothing.
            val owner = lifecycleOwner ?: return@DisposableEffect onDispose { }
            val observer = LifecycleEventObserver { _, event ->
                if (event == Lifecycle.Event.ON_RESUME) onResume()
            }
            owner.lifecycle.addObserver(observer)
            // Removing the observer when the dialog leaves composition, or when the owner changes,
            // stops onResume from firing for a prompt that is no longer shown.
            onDispose { owner.lifecycle.removeObserver(observer) }
        }

        BackHandler(enabled = false) {
            if (!update.required && !downloading) onLater()
        }

        Box(
            Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.82f)),
            contentAlignment = Alignment.Center
        ) {
            // The panel stays between 560 and 720 dp wide. focusGroup treats the buttons inside as
            // one focus group for D-pad movement.
            Column(
                Modifier
                    .widthIn(min = 560.dp, max = 720.dp)
                    .focusGroup()
                    .background(Color(0xFF111820), RoundedCornerShape(22.dp))
                    .border(1.dp, luxLine, RoundedCornerShape(22.dp))
                    .padding(horizontal = 30.dp, vertical = 26.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Text(
                    if (update.required) "SELDEVO UPDATE REQUIRED" else "SELDEVO UPDATE AVAILABLE",
                    color = luxGold,
                    fontWeight = FontWeight.ExtraBold,
                    fontSize = 11.sp,
                    letterSpacing = 1.6.sp
                )
                Text("Version ${update.versionName}", color = luxText, fontWeight = FontWeight.SemiBold, fontSize = 30.sp)
                Text(
                    if (update.required) "This build must be updated before continuing."
                    else "Install the newest SeldeVo build without deleting the app or signing in again.",
                    color = luxMuted,
                    fontSize = 12.sp
                )

                // The notes panel is omitted entirely when there are no notes.
                if (update.notes.isNotEmpty()) {
                    Column(
                        Modifier
                            .fillMaxWidth()
                            .background(luxPanel, RoundedCornerShape(14.dp))
                            .border(1.dp, luxLine, RoundedCornerShape(14.dp))
                            .padding(14.dp),
                        verticalArrangement = Arrangement.spacedBy(5.dp)
                    ) {
                        // At most six notes are shown, and any further entries are dropped.
                        update.notes.take(6).forEach { note ->
                            Text("• $note", color = luxText, fontSize = 11.sp)
                        }
                    }
                }

                if (downloading) {
                    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        // For example, a progress of 45 gives a bar fraction of 0.45, and 130 is
                        // clamped to a full bar of 1.0.
                        LinearProgressIndicator(
                            progress = { progress.coerceIn(0, 100) / 100f },
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(5.dp),
                            color = luxGold,
                            trackColor = Color.White.copy(alpha = 0.12f)
                        )
                        // A caller-supplied status replaces the default downloading message.
                        Text(status ?: "Downloading update…", color = luxMuted, fontSize = 10.sp)
                        Text("$progress%", color = luxGold, fontWeight = FontWeight.Bold, fontSize = 11.sp)
                    }
                } else if (status != null) {
                    Text(status, color = luxMuted, fontSize = 10.sp)
                }

                if (error != null) {
                    // The error text sits below the progress or status area and is independent of
                    // it, so an error can appear during a download too.
                    Text(error, color = Color(0xFFFFA4AC), fontSize = 10.sp, fontWeight = FontWeight.SemiBold)
                }

                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    LuxButton(
                        if (downloading) "DOWNLOADING…" else "UPDATE NOW",
                        onUpdate,
                        Modifier.width(190.dp).focusRequester(updateFocus).focusProperties { if (!update.required) right = laterFocus },
                        primary = true,
                        enabled = !downloading
                    )
                    // The Later button is offered only for optional updates, matching the rule in
                    // dismiss.
                    if (!update.required) {
                        LuxButton(
                            "LATER",
                            onLater,
                            Modifier.width(140.dp).focusRequester(laterFocus).focusProperties { left = updateFocus },
                            enabled = !downloading
                        )
                    }
                }

                Text(
                    "D-PAD to choose  •  OK to select  •  Your SeldeVo data stays in place",
                    color = luxMuted.copy(alpha = 0.75f),
                    fontSize = 9.sp
                )
            }
        }
    }
}
