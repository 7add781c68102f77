/*
 * Shows a full-screen modal where a remote-control user picks a support issue, adds a note and
 * sends a report built from the given SupportReportContext. SupportReportDialog owns all the
 * state: the selected issue, the note, a sending flag and the sent and error messages. It passes
 * these state holders to sendSupportReport inside a coroutine, and the UI follows whatever they
 * hold on recomposition. IssueChoice draws one focusable, clickable option, reports clicks by
 * callback and tracks only its own focus. Focus goes to the initial issue shortly after the dialog
 * first composes.
 */
package tv.seldevo.nativeplayer.ui.components

import tv.seldevo.nativeplayer.ui.theme.LuxGold
import tv.seldevo.nativeplayer.ui.theme.LuxGreen
import tv.seldevo.nativeplayer.ui.theme.LuxLine
import tv.seldevo.nativeplayer.ui.theme.LuxMuted
import tv.seldevo.nativeplayer.ui.theme.LuxPanel
import tv.seldevo.nativeplayer.ui.theme.LuxText
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import tv.seldevo.nativeplayer.data.SupportReportContext
import tv.seldevo.nativeplayer.ui.theme.luxMuted

@Composable
fun SupportReportDialog(
    details: SupportReportContext,
    initialIssue: SupportIssue = SupportIssue.OTHER,
    loginHelpMode: Boolean = false,
    onDismiss: () -> Unit
) {
    // The application context, not the activity, is handed to the send call that runs in a
    // coroutine.
    val context = LocalContext.current.applicationContext
    // A scope from rememberCoroutineScope is cancelled when the dialog leaves composition, so
    // dismissing it also cancels a send that is still running.
    val scope = rememberCoroutineScope()
    // Keyed on initialIssue, so a different initialIssue resets the selection, while the same one
    // keeps the user's pick across recompositions.
    val selectedIssue = remember(initialIssue) { mutableStateOf(initialIssue) }
    val comment = remember { mutableStateOf("") }
    val sending = remember { mutableStateOf(false) }
    // Null means nothing has been sent yet. Any non-null value turns the send button into SENT and
    // the cancel button into DONE, but the message line is shown only when the text is not blank.
    val sent = remember { mutableStateOf<String?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    // D-pad focus opens on the issue choices.
    val firstIssueFocus = remember { FocusRequester() }

    // The Unit key runs this once each time the dialog enters composition. The 70 ms wait lets the
    // requester attach to its item first, and runCatching absorbs the exception requestFocus
    // throws if it is still unattached.
    LaunchedEffect(Unit) {
        delay(70)
        runCatching { firstIssueFocus.requestFocus() }
    }
    // While sending, this handler is disabled, so a back press is not consumed here and passes to
    // any outer handler instead.
    BackHandler(enabled = !sending.value) { onDismiss() }

    // A 78% black scrim covers the screen behind the centred panel.
    Box(
        modifier = Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.78f)),
        contentAlignment = Alignment.Center
    ) {
        // The panel has a fixed 690 dp width, and verticalScroll keeps lower controls reachable
        // when the content is taller than the screen.
        Column(
            modifier = Modifier
                .width(690.dp)
                .background(LuxPanel, RoundedCornerShape(22.dp))
                .border(1.dp, LuxGold.copy(alpha = 0.72f), RoundedCornerShape(22.dp))
                .padding(24.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Text("SELDEVO SUPPORT", color = LuxGold, fontWeight = FontWeight.Bold, fontSize = 10.sp, letterSpacing = 1.8.sp)
            Text(if (loginHelpMode) "Need help signing in?" else "Report a Problem", color = LuxText, fontWeight = FontWeight.SemiBold, fontSize = 28.sp)
            Text(
                if (loginHelpMode) "Tell the SeldeVo team what you need help with. Your password is never included in a report." else "Choose the closest issue. SeldeVo will attach safe device/playback details so the team can troubleshoot faster.",
                color = luxMuted,
                fontSize = 12.sp
            )

            Text("ISSUE", color = LuxMuted, fontSize = 9.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.2.sp)
            // Issue choices are laid out in two columns.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Issues are split by declaration order: the first four go in the left column
                    // and the rest in the right. For example, seven constants give four on the
                    // left and three on the right.
                    SupportIssue.values().take(4).forEach { issue ->
                        IssueChoice(
                            issue = issue,
                            selected = selectedIssue.value == issue,
                            modifier = if (issue == initialIssue) Modifier.focusRequester(firstIssueFocus) else Modifier
                        ) { selectedIssue.value = issue }
                    }
                }
                Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    SupportIssue.values().drop(4).forEach { issue ->
                        IssueChoice(
                            issue = issue,
                            selected = selectedIssue.value == issue,
                            modifier = if (issue == initialIssue) Modifier.focusRequester(firstIssueFocus) else Modifier
                        ) { selectedIssue.value = issue }
                    }
                }
            }

            OutlinedTextField(
                value = comment.value,
                onValueChange = { if (it.length <= 500) comment.value = it },
                label = { Text(if (loginHelpMode) "How can we help?" else "Optional note") },
                placeholder = { Text(if (loginHelpMode) "Example: I forgot my username/password and need help recovering my account." else "Describe what happened…") },
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                minLines = 2,
                maxLines = 4,
                modifier = Modifier.fillMaxWidth(),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = LuxText,
                    unfocusedTextColor = LuxText,
                    focusedBorderColor = LuxGold,
                    unfocusedBorderColor = LuxLine,
                    focusedLabelColor = LuxGold,
                    unfocusedLabelColor = LuxMuted,
                    cursorColor = LuxGold
                )
            )

            Text(
                "Sent automatically: app/build, device + Android version, and available channel/player context. Never sent: password or provider credentials.",
                color = LuxMuted.copy(alpha = 0.82f),
                fontSize = 9.sp
            )

            // A blank error string is treated the same as no error.
            error.value?.takeIf { it.isNotBlank() }?.let {
                Text(it, color = Color(0xFFFFAAAA), fontSize = 11.sp)
            }
            sent.value?.takeIf { it.isNotBlank() }?.let {
                Text("✓ Report sent to the SeldeVo team • $it", color = LuxGreen, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            }

            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                // The label checks sending first, then sent, so it reads SENDING… even if a sent
                // value already exists.
                LuxButton(
                    text = if (sending.value) "SENDING…" else if (sent.value != null) "SENT" else "SEND REPORT",
                    onClick = {
                        if (sending.value || sent.value != null) return@LuxButton
                        sending.value = true
                        error.value = null
                        scope.launch {
                            // The state holders themselves, not their values, are passed, so the
                            // call can write to them. The buttons unlock only through changes to
                            // sending and sent.
                            sendSupportReport(context, details, selectedIssue, comment, sending, sent, error)
                        }
                    },
                    modifier = Modifier.weight(1f),
                    primary = true,
                    enabled = !sending.value && sent.value == null
                )
                // With weights 1 and 0.58, this button takes about 0.58 / 1.58 ≈ 37% of the row
                // after spacing.
                LuxButton(
                    text = if (sent.value != null) "DONE" else "CANCEL",
                    onClick = onDismiss,
                    modifier = Modifier.weight(0.58f),
                    enabled = !sending.value
                )
            }
        }
    }
}

@Composable
private fun IssueChoice(
    issue: SupportIssue,
    selected: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    // Focus is kept per item so the highlight follows the D-pad independently of the selection.
    val focused = remember { mutableStateOf(false) }
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(42.dp)
            .background(
                when {
                    // Focus is checked before selection, so a focused, selected item shows the
                    // focus colours and is still marked by its check prefix.
                    focused.value -> Color(0xFF304451)
                    selected -> Color(0xFF1B3331)
                    else -> Color(0xFF172029)
                },
                RoundedCornerShape(9.dp)
            )
            .border(1.dp, when { focused.value -> LuxGold; selected -> LuxGreen.copy(alpha = 0.9f); else -> LuxLine }, RoundedCornerShape(9.dp))
            .onFocusChanged { focused.value = it.isFocused }
            .focusable()
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp),
        contentAlignment = Alignment.CenterStart
    ) {
        // Selected items get a check-mark prefix. Text is bright and semibold when the item is
        // selected or focused, and muted otherwise.
        Text(
            text = (if (selected) "✓  " else "") + issue.label,
            color = if (selected || focused.value) LuxText else LuxMuted,
            fontSize = 11.sp,
            fontWeight = if (selected || focused.value) FontWeight.SemiBold else FontWeight.Normal
        )
    }
}
