/*
 * Shows a household profile picker with up to three member cards, an add card and modal dialogs to
 * create, rename or delete members. ProfilesScreen holds all editing state and passes values and
 * callbacks down to stateless cards and dialogs. Profile changes leave the screen only through the
 * on* callbacks. Each entry point clears the other dialog's flag, so the add and manage dialogs
 * never show together, and closeEditor returns everything to idle. Both dialogs share one
 * FocusRequester, which MemberNameField requests shortly after it appears.
 */
package tv.seldevo.nativeplayer.ui.screens

import tv.seldevo.nativeplayer.ui.theme.luxGold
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
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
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
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import kotlinx.coroutines.delay
import tv.seldevo.nativeplayer.model.HouseholdProfile
import tv.seldevo.nativeplayer.ui.components.LuxButton
import tv.seldevo.nativeplayer.ui.theme.LuxGold

/**
 * The caller owns the profile list and the active profile; this screen never changes them itself
 * and reports each user choice through the matching callback.
 */
@Composable
fun ProfilesScreen(
    profiles: List<HouseholdProfile>,
    activeProfile: HouseholdProfile,
    onSelect: (HouseholdProfile) -> Unit,
    onCreate: (String) -> Unit,
    onRename: (HouseholdProfile, String) -> Unit,
    onDelete: (HouseholdProfile) -> Unit,
    onBack: () -> Unit,
) {
    // True while the add dialog is shown; it is cleared whenever a profile is picked for managing.
    var adding by remember { mutableStateOf(false) }
    // The profile being managed, or null when the manage dialog is closed. A non-null value is
    // what shows that dialog.
    var managing by remember { mutableStateOf<HouseholdProfile?>(null) }
    // One shared draft name for both dialogs. Opening add resets it to empty, and opening manage
    // seeds it with the profile's current name.
    var name by remember { mutableStateOf("") }
    // The first press of DELETE arms it and the second press deletes. Any edit to the name or any
    // reopening resets it, so a stale arm never carries over.
    var deleteArmed by remember { mutableStateOf(false) }
    // Created once and remembered, so the same requester survives recomposition and is reused by
    // whichever dialog is open.
    val editorFocus = remember { FocusRequester() }

    // Resets all four editing fields together, hiding both dialogs and clearing the draft and the
    // delete arm. Every save, delete and dismiss path ends here.
    fun closeEditor() {
        adding = false
        managing = null
        name = ""
        deleteArmed = false
    }

    // Back first closes an open editor and leaves the screen only when no dialog is showing.
    BackHandler {
        if (adding || managing != null) closeEditor() else onBack()
    }

    Box(
        Modifier
            .fillMaxSize()
            .background(
                Brush.radialGradient(
                    colors = listOf(Color(0xFF202C36), Color(0xFF080B10)),
                    radius = 1200f,
                ),
            ),
    ) {
        Column(
            Modifier
                .fillMaxSize()
                .padding(horizontal = 46.dp, vertical = 34.dp),
            verticalArrangement = Arrangement.spacedBy(22.dp),
        ) {
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                Column {
                    Text("SELDEVO HOUSEHOLD", color = luxGold, fontSize = 10.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.7.sp)
                    Text("Who's watching?", color = luxText, fontSize = 38.sp, fontWeight = FontWeight.SemiBold)
                    Text("Up to 3 members. History, Favorites and Continue Watching stay separate.", color = luxMuted, fontSize = 12.sp)
                }
                LuxButton("BACK", onBack)
            }

            Row(
                Modifier.fillMaxWidth().weight(1f),
                horizontalArrangement = Arrangement.spacedBy(18.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Only the first three profiles get cards, matching the three-member limit shown
                // in the header.
                profiles.take(3).forEach { profile ->
                    val active = profile.id == activeProfile.id
                    // Opening manage sets managing and clears adding, so the manage dialog is the
                    // only one composed.
                    ProfileCard(
                        profile = profile,
                        active = active,
                        modifier = Modifier.weight(1f),
                        onSelect = { onSelect(profile) },
                        onManage = {
                            managing = profile
                            adding = false
                            name = profile.name
                            deleteArmed = false
                        },
                    )
                }
                // The add card shows only while fewer than three profiles exist. With three it
                // disappears and the members share the row's width.
                if (profiles.size < 3) {
                    AddProfileCard(
                        modifier = Modifier.weight(1f),
                        onAdd = {
                            adding = true
                            managing = null
                            name = ""
                            deleteArmed = false
                        },
                    )
                }
            }
        }

        if (adding) {
            // Names are cut to 22 characters as they are typed, so pasting 30 characters keeps the
            // first 22.
            MemberEditorDialog(
                title = "ADD MEMBER",
                subtitle = "Create a separate SeldeVo household profile.",
                name = name,
                onNameChange = { name = it.take(22) },
                focusRequester = editorFocus,
                onSave = {
                    if (name.isNotBlank()) {
                        // A blank or whitespace-only name does nothing here, and the dialog stays
                        // open. Otherwise the raw draft is passed on, untrimmed, and the editor
                        // closes.
                        onCreate(name)
                        closeEditor()
                    }
                },
                onDismiss = { closeEditor() },
            )
        }

        // The manage dialog is composed only while a profile is held. canDelete hides DELETE when
        // just one profile is left, so the household can never be emptied from here.
        managing?.let { profile ->
            ManageMemberDialog(
                profile = profile,
                name = name,
                canDelete = profiles.size > 1,
                deleteArmed = deleteArmed,
                focusRequester = editorFocus,
                onNameChange = {
                    name = it.take(22)
                    deleteArmed = false
                },
                onSave = {
                    if (name.isNotBlank()) {
                        // Renaming follows the same blank rule as creating. The profile captured
                        // when manage opened is passed along with the new name.
                        onRename(profile, name)
                        closeEditor()
                    }
                },
                onDelete = {
                    if (!deleteArmed) {
                        // The first press only arms the delete, which switches the button label to
                        // CONFIRM DELETE. Nothing is reported yet.
                        deleteArmed = true
                    } else {
                        // The second press, with no name edit in between, reports the delete and
                        // closes the editor.
                        onDelete(profile)
                        closeEditor()
                    }
                },
                onDismiss = { closeEditor() },
            )
        }
    }
}

@Composable
private fun ProfileCard(
    profile: HouseholdProfile,
    active: Boolean,
    modifier: Modifier,
    onSelect: () -> Unit,
    onManage: () -> Unit,
) {
    // Tracks focus only on the upper watch area, not the MANAGE button. The card's background
    // lightens only when that area is focused.
    var watchFocused by remember { mutableStateOf(false) }
    // The gold border shows for either focus or the active profile, so the current member stays
    // marked even when not focused.
    Column(
        modifier
            .height(300.dp)
            .background(if (watchFocused) Color(0xFF243440) else luxPanel, RoundedCornerShape(20.dp))
            .border(2.dp, if (watchFocused || active) luxGold else luxLine, RoundedCornerShape(20.dp))
            .padding(14.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The avatar, name and caption form one focusable, clickable target. Pressing OK there
        // selects the profile, separately from the manage button below.
        Column(
            Modifier
                .fillMaxWidth()
                .weight(1f)
                .onFocusChanged { watchFocused = it.isFocused }
                .focusable()
                .clickable(onClick = onSelect)
                .padding(top = 6.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Box(
                Modifier
                    .size(112.dp)
                    .background(
                        Brush.linearGradient(
                            listOf(
                                Color(0xFFE8C38B).copy(alpha = 0.90f),
                                Color(0xFF6E8798),
                            ),
                        ),
                        RoundedCornerShape(30.dp),
                    ),
                contentAlignment = Alignment.Center,
            ) {
                // The initial comes from the trimmed name, so " ann" shows "A". A name that is
                // empty or all spaces gives an empty string, and "M" is used instead.
                val initial = profile.name.trim().take(1).uppercase().ifBlank { "M" }
                Text(initial, color = Color(0xFF101318), fontSize = 42.sp, fontWeight = FontWeight.Black)
            }
            Text(profile.name, color = luxText, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
            // The caption and its colour both follow the active flag.
            Text(if (active) "CURRENT MEMBER" else "PRESS OK TO WATCH", color = if (active) luxGold else luxMuted, fontSize = 9.sp, fontWeight = FontWeight.Bold)
        }

        // This is a separate focus target from the watch area above, so it does not trigger
        // selection.
        LuxButton("MANAGE MEMBER", onManage, Modifier.fillMaxWidth())
    }
}

@Composable
private fun AddProfileCard(modifier: Modifier, onAdd: () -> Unit) {
    // The whole add card is one focus and click target, and its focus drives both the background
    // and the border.
    var focused by remember { mutableStateOf(false) }
    Column(
        modifier
            .height(300.dp)
            .background(if (focused) Color(0xFF243440) else Color(0xFF11171E), RoundedCornerShape(20.dp))
            .border(2.dp, if (focused) luxGold else luxLine, RoundedCornerShape(20.dp))
            .onFocusChanged { focused = it.isFocused }
            .focusable()
            .clickable(onClick = onAdd)
            .padding(18.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Text("+", color = luxGold, fontSize = 58.sp, fontWeight = FontWeight.Light)
        Text("ADD MEMBER", color = luxText, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        Text("Maximum 3", color = luxMuted, fontSize = 10.sp)
    }
}

@Composable
private fun MemberEditorDialog(
    title: String,
    subtitle: String,
    name: String,
    onNameChange: (String) -> Unit,
    focusRequester: FocusRequester,
    onSave: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Tapping outside or pressing back on the dialog calls onDismiss, the same action as CANCEL.
    Dialog(onDismissRequest = onDismiss) {
        MemberDialogShell {
            Text(title, color = luxGold, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            Text(subtitle, color = luxMuted, fontSize = 12.sp)
            MemberNameField(name, onNameChange, focusRequester)
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                LuxButton("SAVE", onSave)
                LuxButton("CANCEL", onDismiss)
            }
        }
    }
}

@Composable
private fun ManageMemberDialog(
    profile: HouseholdProfile,
    name: String,
    canDelete: Boolean,
    deleteArmed: Boolean,
    focusRequester: FocusRequester,
    onNameChange: (String) -> Unit,
    onSave: () -> Unit,
    onDelete: () -> Unit,
    onDismiss: () -> Unit,
) {
    Dialog(onDismissRequest = onDismiss) {
        MemberDialogShell {
            Text("MANAGE MEMBER", color = luxGold, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            Text(profile.name, color = luxText, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
            MemberNameField(name, onNameChange, focusRequester)
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                LuxButton("SAVE", onSave)
                // DELETE shows only when canDelete is true. Its label mirrors the armed state kept
                // by ProfilesScreen.
                if (canDelete) {
                    LuxButton(if (deleteArmed) "CONFIRM DELETE" else "DELETE", onDelete)
                }
                LuxButton("CANCEL", onDismiss)
            }
        }
    }
}

@Composable
private fun MemberDialogShell(content: @Composable ColumnScope.() -> Unit) {
    Column(
        Modifier
            .widthIn(min = 560.dp, max = 760.dp)
            .background(Color(0xFF111820), RoundedCornerShape(18.dp))
            .border(1.dp, LuxGold.copy(alpha = 0.70f), RoundedCornerShape(18.dp))
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        content()
    }
}

@Composable
internal fun MemberNameField(
    name: String,
    onNameChange: (String) -> Unit,
    focusRequester: FocusRequester,
) {
    // Runs once per entry into composition, so each time a dialog opens it pulls focus into the
    // field. The short delay gives the dialog window time to attach first.
    LaunchedEffect(Unit) {
        delay(80)
        // A focus request that throws, for example when the requester is not yet attached, is
        // swallowed so the dialog still opens without focus.
        runCatching { focusRequester.requestFocus() }
    }

    BasicTextField(
        value = name,
        onValueChange = onNameChange,
        modifier = Modifier
            .fillMaxWidth()
            .height(48.dp)
            .focusRequester(focusRequester)
            .background(Color(0xFF202A34), RoundedCornerShape(9.dp))
            .border(1.dp, luxLine, RoundedCornerShape(9.dp))
            .padding(horizontal = 12.dp, vertical = 11.dp),
        textStyle = TextStyle(color = luxText, fontSize = 17.sp, fontWeight = FontWeight.SemiBold),
        singleLine = true,
        decorationBox = { inner ->
            Box(contentAlignment = Alignment.CenterStart) {
                // The placeholder appears only while the name is blank. It is drawn under the
                // inner text field in the same Box.
                if (name.isBlank()) {
                    Text("Enter member name", color = luxMuted, fontSize = 14.sp)
                }
                inner()
            }
        },
    )
}
