/*
 * Renders a sign-in screen that keeps the typed username and password in remembered local state
 * and passes them, with the build's default server URL, to the caller's onLogin callback. The
 * caller owns the login outcome and feeds it back through error and loading. The layout adapts to
 * the space available: widths under 900dp drop the branding column and tighten spacing, and
 * heights under 650dp shrink type and gaps. A separate flag opens a support report dialog seeded
 * with the trimmed username.
 */
package tv.seldevo.nativeplayer.ui.screens

import tv.seldevo.nativeplayer.ui.theme.LuxGold
import tv.seldevo.nativeplayer.ui.theme.LuxLine
import tv.seldevo.nativeplayer.ui.theme.LuxMuted
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Image
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import tv.seldevo.nativeplayer.BuildConfig
import tv.seldevo.nativeplayer.R
import tv.seldevo.nativeplayer.data.SupportReportContext
import tv.seldevo.nativeplayer.ui.components.LuxButton
import tv.seldevo.nativeplayer.ui.components.SupportIssue
import tv.seldevo.nativeplayer.ui.components.SupportReportDialog
import tv.seldevo.nativeplayer.ui.theme.LuxBg
import tv.seldevo.nativeplayer.ui.theme.LuxPanel
import tv.seldevo.nativeplayer.ui.theme.LuxText

@Composable
fun LoginScreen(error: String?, loading: Boolean, onLogin: (String, String, String) -> Unit) {
    // The username and password survive recomposition but are held only in this composition, and
    // nothing here clears them after a failed login.
    var username by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var showSupportReport by remember { mutableStateOf(false) }
    // BoxWithConstraints exposes maxWidth and maxHeight, so the thresholds below can pick
    // dimensions from the actual screen size.
    BoxWithConstraints(Modifier.fillMaxSize().background(Brush.radialGradient(listOf(Color(0xFF283038), LuxBg), radius = 1200f))) {
        // Example: on a 960x540dp screen, compactHeight is true (540 < 650) and compactWidth is
        // false, giving 56dp side padding, 18dp vertical padding, a 430dp panel and 22dp panel
        // padding.
        val compactHeight = maxHeight < 650.dp
        val compactWidth = maxWidth < 900.dp
        val outerHorizontal = if (compactWidth) 28.dp else 56.dp
        val outerVertical = if (compactHeight) 18.dp else 40.dp
        val columnGap = if (compactWidth) 28.dp else 60.dp
        val panelWidth = if (compactWidth) 390.dp else 430.dp
        val panelPadding = if (compactHeight) 22.dp else 30.dp
        val panelSpacing = if (compactHeight) 9.dp else 14.dp

        Row(
            Modifier.fillMaxSize().padding(horizontal = outerHorizontal, vertical = outerVertical),
            horizontalArrangement = Arrangement.spacedBy(columnGap),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The branding column appears only on wide screens, and its weight lets it take
            // whatever row width the fixed-width panel and gaps leave over; on narrow screens only
            // the panel remains in the row.
            if (!compactWidth) Column(Modifier.weight(1.2f), verticalArrangement = Arrangement.Center) {
                Image(painterResource(R.drawable.seldevo_wordmark), "SeldeVo", modifier = Modifier.width(if (compactHeight) 205.dp else 250.dp))
                Spacer(Modifier.height(if (compactHeight) 20.dp else 34.dp))
                Text("LIVING TV,\nREBUILT.", color = LuxText, fontSize = if (compactHeight) 46.sp else 60.sp, fontWeight = FontWeight.Light, lineHeight = if (compactHeight) 46.sp else 58.sp)
                Spacer(Modifier.height(if (compactHeight) 12.dp else 20.dp))
                Text("The SeldeVo television experience — rebuilt as a native Android TV app for remote-first playback.", color = LuxMuted, fontSize = if (compactHeight) 15.sp else 18.sp, modifier = Modifier.fillMaxWidth(.86f), lineHeight = if (compactHeight) 21.sp else 27.sp)
                Spacer(Modifier.height(if (compactHeight) 16.dp else 28.dp))
                Text("LIVE TV   •   GUIDE   •   MOVIES   •   SERIES", color = LuxGold, fontSize = 11.sp, letterSpacing = 1.7.sp)
            }
            // Background and border come before padding so they cover the panel's full edge, and
            // verticalScroll comes after padding so the form stays reachable inside the panel on
            // short screens.
            Column(
                Modifier.width(panelWidth)
                    .background(LuxPanel.copy(alpha = .96f), RoundedCornerShape(24.dp))
                    .border(1.dp, LuxLine, RoundedCornerShape(24.dp))
                    .padding(panelPadding)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(panelSpacing)
            ) {
                Text("CONNECT YOUR TV", color = LuxGold, fontSize = 10.sp, fontWeight = FontWeight.Bold, letterSpacing = 2.sp)
                Text("Welcome to SeldeVo", color = LuxText, fontSize = if (compactHeight) 24.sp else 28.sp, fontWeight = FontWeight.SemiBold)
                Text("Enter your SeldeVo username and password.", color = LuxMuted, fontSize = if (compactHeight) 12.sp else 14.sp)
                // This field uses ImeAction.Next through LuxTextField, so the keyboard moves on to
                // the password field, whose Done action submits.
                LuxTextField("Username", username, { username = it })
                // onDone checks loading, so the keyboard cannot start a second login while one is
                // in progress; the username and password are sent exactly as typed, untrimmed.
                OutlinedTextField(password, { password = it }, Modifier.fillMaxWidth(), label = { Text("Password") }, visualTransformation = PasswordVisualTransformation(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Done), keyboardActions = KeyboardActions(onDone = { if (!loading) onLogin(BuildConfig.DEFAULT_SERVER_URL, username, password) }), singleLine = true, colors = fieldColors())
                // A null or blank error shows nothing, so the caller can clear the message by
                // passing either.
                if (!error.isNullOrBlank()) Text(error, color = Color(0xFFFFAAAA), fontSize = 12.sp)
                // Only the label depends on loading; the click sends the same server URL and
                // credentials as the keyboard's Done action.
                LuxButton(if (loading) "CONNECTING…" else "OPEN SELDEVO", { onLogin(BuildConfig.DEFAULT_SERVER_URL, username, password) }, Modifier.fillMaxWidth(), true, !loading)
                LuxButton("FORGOT LOGIN / REPORT A PROBLEM", { showSupportReport = true }, Modifier.fillMaxWidth(), enabled = !loading)
                // This note is left out on short screens to save vertical space in the panel.
                if (!compactHeight) Text("Credentials stay on this device. HTTPS portals are recommended.", color = LuxMuted.copy(alpha = .8f), fontSize = 11.sp)
            }
        }
        // The dialog is composed inside the box after the row, so it is drawn above the form, and
        // the lambda passed to it resets the flag to close it; the account hint is trimmed, unlike
        // the login arguments.
        if (showSupportReport) SupportReportDialog(SupportReportContext(accountHint = username.trim()), SupportIssue.LOGIN, true, { showSupportReport = false })
    }
}

/**
 * A single-line outlined field with the shared colors whose IME action always moves to the next
 * field; keyboardType defaults to Text, and the screen uses it for the username only.
 */
@Composable private fun LuxTextField(label: String, value: String, onValueChange: (String) -> Unit, keyboardType: KeyboardType = KeyboardType.Text) {
    val options = KeyboardOptions(
        keyboardType = keyboardType,
        imeAction = ImeAction.Next
    )
    OutlinedTextField(
        value,
        onValueChange,
        Modifier.fillMaxWidth(),
        label = { Text(label) },
        keyboardOptions = options,
        singleLine = true,
        colors = fieldColors()
    )
}

/**
 * A composable because OutlinedTextFieldDefaults.colors is one; focused fields get gold borders,
 * labels and cursor, while unfocused fields use the line and muted colors.
 */
@Composable private fun fieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedTextColor = LuxText, unfocusedTextColor = LuxText, cursorColor = LuxGold,
    focusedBorderColor = LuxGold, unfocusedBorderColor = LuxLine, focusedLabelColor = LuxGold,
    unfocusedLabelColor = LuxMuted
)
