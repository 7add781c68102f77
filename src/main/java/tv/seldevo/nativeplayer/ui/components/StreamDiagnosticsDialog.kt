/*
 * Shows a near-full-screen dialog that starts or stops a LiveStreamTrace capture, lists its
 * snapshot text line by line, and copies, shares or clears it. The snapshot and recording flag are
 * local copies of LiveStreamTrace state. They change only when refresh() runs, which happens after
 * each capture or clear action and on REFRESH, so the list does not follow the trace live. Copy
 * and share send the held snapshot, with a build line prepended by streamDiagnosticsReport. Focus
 * lands on the capture button when the dialog opens, and each log row can take focus so the list
 * scrolls with a D-pad.
 */
package tv.seldevo.nativeplayer.ui.components

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import tv.seldevo.nativeplayer.BuildConfig
import tv.seldevo.nativeplayer.data.LiveStreamTrace
import tv.seldevo.nativeplayer.ui.theme.luxGold
import tv.seldevo.nativeplayer.ui.theme.luxLine
import tv.seldevo.nativeplayer.ui.theme.luxPanel
import tv.seldevo.nativeplayer.ui.theme.luxText

@Composable
fun StreamDiagnosticsDialog(onDismiss: () -> Unit) {
    val context = LocalContext.current
    // Read once at first composition and kept across recompositions, so it goes stale until
    // refresh() replaces it.
    var snapshot by remember { mutableStateOf(LiveStreamTrace.snapshot()) }
    var recording by remember { mutableStateOf(LiveStreamTrace.isRecording()) }
    var message by remember { mutableStateOf<String?>(null) }
    val firstFocus = remember { FocusRequester() }

    // Re-reads both values together so the capture button label and the list match the trace after
    // any change.
    fun refresh() {
        snapshot = LiveStreamTrace.snapshot()
        recording = LiveStreamTrace.isRecording()
    }

    // Turning off the platform default width lets the 0.94 fractions below size against the window
    // rather than the standard dialog width.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Column(
            Modifier
                .fillMaxWidth(.94f)
                .fillMaxHeight(.94f)
                .background(luxPanel)
                .padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text("Stream Diagnostics", color = luxGold, fontSize = 22.sp)
            Text(
                "Start → play A&E → switch to Catchy Comedy → wait 60 seconds → return here. Avoid HOME; it closes the app and clears this log.",
                color = luxText,
                fontSize = 12.sp
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                LuxButton(
                    if (recording) "STOP CAPTURE" else "START NEW CAPTURE",
                    {
                        // The branch uses the flag from before the toggle. refresh() then reloads
                        // it, so the message on the next line reads the new state. For example,
                        // with recording false, start() runs, refresh() sets it true, and
                        // "Recording…" is shown.
                        if (recording) LiveStreamTrace.stop() else LiveStreamTrace.start()
                        refresh()
                        message = if (recording) "Recording. Press CLOSE and return to Live TV." else "Stopped. You can copy, share or photograph the results."
                    },
                    Modifier
                        .weight(1f)
                        .focusRequester(firstFocus)
                )
                LuxButton("REFRESH", { refresh() }, Modifier.weight(1f))
                LuxButton("CLOSE", onDismiss, Modifier.weight(1f))
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                LuxButton("COPY LOG", {
                    // The safe cast turns a missing or unexpected service into null, so the button
                    // shows the photograph hint instead of throwing.
                    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
                    // The report is built from the snapshot held in state, so it matches the last
                    // refresh, not necessarily the live trace.
                    clipboard?.setPrimaryClip(ClipData.newPlainText("SeldeVo Stream Diagnostics", streamDiagnosticsReport(snapshot)))
                    message = if (clipboard != null) "Copied to this device's clipboard." else "Clipboard unavailable; photograph the results."
                }, Modifier.weight(1f))
                LuxButton("SHARE LOG", {
                    val send = Intent(Intent.ACTION_SEND).apply {
                        type = "text/plain"
                        putExtra(Intent.EXTRA_SUBJECT, "SeldeVo stream diagnostic")
                        putExtra(Intent.EXTRA_TEXT, streamDiagnosticsReport(snapshot))
                    }
                    // Any exception from startActivity, such as no activity able to handle the
                    // chooser, is caught here. Only success or failure decides the message.
                    val opened = runCatching {
                        context.startActivity(Intent.createChooser(send, "Share diagnostic log"))
                        "Share opened."
                    }
                    message = if (opened.isFailure) "No sharing app available. Photograph the summary or copy the log." else "Share opened."
                }, Modifier.weight(1f))
                LuxButton("CLEAR LOG", {
                    // Clearing is followed by refresh() so the on-screen list empties right away.
                    LiveStreamTrace.clear()
                    refresh()
                    message = "Log cleared."
                }, Modifier.weight(1f))
            }
            // The message stays until a later button press replaces it. It is never reset to null.
            message?.let { Text(it, color = luxGold, fontSize = 12.sp) }
            LazyColumn(
                Modifier
                    .weight(1f)
                    .fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(3.dp)
            ) {
                // Each line of the snapshot becomes its own row. An empty snapshot still yields
                // one empty row, because "".lines() returns a single empty string.
                itemsIndexed(snapshot.lines()) { _, line ->
                    Text(line, Modifier.diagnosticRowFocus(), color = luxText)
                }
            }
        }
        // Runs once when the dialog content first composes, so D-pad input works without the user
        // first moving focus.
        LaunchedEffect(Unit) { firstFocus.requestFocus() }
    }
}

// Highlights a log row while it has focus so the list can be scrolled with a D-pad.
@Composable
private fun Modifier.diagnosticRowFocus(): Modifier {
    // Remembered per call site, so each row keeps its own focus flag.
    var focused by remember { mutableStateOf(false) }
    return this
        .background(if (focused) luxLine else Color.Transparent)
        .onFocusChanged { focused = it.isFocused }
        .focusable()
}

/**
 * Puts the version name and code on the first line so shared or copied logs identify the build.
 * The snapshot text follows unchanged.
 */
private fun streamDiagnosticsReport(snapshot: String): String =
    "SeldeVo ${BuildConfig.VERSION_NAME} / ${BuildConfig.VERSION_CODE}\n" + snapshot
