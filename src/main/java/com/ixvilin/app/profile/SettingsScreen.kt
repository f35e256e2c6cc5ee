/*
 * Builds the settings screen, plus the row and section helpers it is laid out with. All profile
 * data and toggle states arrive as parameters, and every change leaves through a callback, so the
 * screen itself holds only UI state. That state is kept with rememberSaveable: whether the
 * nickname editor is open, and the progress of the account-deletion dialogs. Opening the nickname
 * editor swaps the whole screen for NicknameEditScreen. Deletion moves through staged dialogs and
 * calls api.deleteAccount in a coroutine, then reports either through onDeleted or through an
 * error dialog.
 */
package com.ixvilin.app.profile

import android.content.Intent
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MailOutline
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixvilin.app.designsystem.Appearance
import com.ixvilin.app.designsystem.IxvilinMetrics
import com.ixvilin.app.designsystem.IxvilinSpace
import com.ixvilin.app.designsystem.IxvilinTheme
import com.ixvilin.app.designsystem.IxvilinType
import com.ixvilin.app.net.IxvilinApi
import com.ixvilin.app.net.dto.Squad
import com.ixvilin.app.net.dto.User
import kotlinx.coroutines.launch

/**
 * The opt-in is needed because TopAppBar and TopAppBarDefaults are marked experimental in Material
 * 3.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(
    user: User?,
    fallbackName: String?,
    squad: Squad?,
    captainLabel: String?,
    api: IxvilinApi,
    heartRateOn: Boolean?,
    onToggleHeartRate: () -> Unit,
    alertsOn: Boolean?,
    onToggleAlerts: () -> Unit,
    appearance: Appearance,
    onAppearance: (Appearance) -> Unit,
    blockedCount: Int,
    onOpenBlockedRunners: () -> Unit,
    onNicknameSaved: (User) -> Unit,
    onSignOut: () -> Unit,
    onDeleted: () -> Unit,
    onBack: () -> Unit,
) {
    val colors = IxvilinTheme.colors
    val context = LocalContext.current
    // This scope belongs to this composition, so the deletion request launched below is cancelled
    // if the screen leaves composition.
    val scope = rememberCoroutineScope()

    // Opens an external link; failures (e.g. no handling app) are captured in the result.
    fun open(url: String): Result<Unit> =
        runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }

    // These values are saveable, so an open editor, a dialog stage, typed text or an error message
    // survives configuration changes.
    var editingNickname by rememberSaveable { mutableStateOf(false) }
    // The deletion stage: 0 shows no dialog, 1 shows the first warning, and 2 shows the typed
    // confirmation.
    var deleteStep by rememberSaveable { mutableIntStateOf(0) }
    var deleteText by rememberSaveable { mutableStateOf("") }
    var deleting by rememberSaveable { mutableStateOf(false) }
    var deleteError by rememberSaveable { mutableStateOf<String?>(null) }

    val nick = ProfileIdentity.displayName(user?.nickname, fallbackName)
    // Without a squad there is no role line. The captain test compares against user?.id, so a null
    // user matches only a null captainUserId.
    val role = squad?.let { ProfileIdentity.roleLabel(captainLabel, it.captainUserId == user?.id) }

    // While editing, the editor replaces the screen completely, and the early return skips the
    // Scaffold and all dialogs.
    if (editingNickname) {
        // System back closes the editor and returns to settings instead of leaving the screen.
        BackHandler { editingNickname = false }
        // The editor receives the current display name and the api. The last lambda only clears
        // the flag, and the saved result goes through onNicknameSaved.
        NicknameEditScreen(
            nick,
            api,
            onNicknameSaved,
            { editingNickname = false },
        )
        return
    }

    // The Scaffold padding is applied before scrolling so the content starts below the top bar,
    // and the inner padding then insets the rows.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Settings") },
                navigationIcon = { TextButton(onClick = onBack) { Text("<") } },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = colors.bgBase),
            )
        },
        containerColor = colors.bgBase,
    ) { padding ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(IxvilinSpace.md),
            verticalArrangement = Arrangement.spacedBy(IxvilinSpace.md),
        ) {
            Section("Account") {
                // Tapping the row opens the editor, and the squad role, when there is one, appears
                // as a subtitle.
                ValueRow("Nickname", nick, onClick = { editingNickname = true }, subtitle = role)
            }
            Section("Running") {
                // The state is nullable, and null reads as "Off" just like false; only an explicit
                // true shows "On" in the accent style.
                ValueRow(
                    "Heart rate",
                    if (heartRateOn == true) "On" else "Off",
                    accented = heartRateOn == true,
                    onClick = onToggleHeartRate,
                )
                ValueRow(
                    "Alerts",
                    if (alertsOn == true) "On" else "Off",
                    accented = alertsOn == true,
                    onClick = onToggleAlerts,
                )
            }
            Section("Privacy") {
                // The count is shown as a plain number, so 3 blocked runners reads "3".
                ValueRow("Blocked runners", blockedCount.toString(), onClick = onOpenBlockedRunners)
            }
            DangerButton("Sign out", onClick = onSignOut)
            // While a request is running, the button shows a spinner and ignores taps, so deletion
            // cannot be started twice.
            DangerButton("Delete account", loading = deleting) { deleteStep = 1 }
        }
    }

    // Account deletion is a two-step flow: a first warning, then typing DELETE to confirm.
    if (deleteStep == 1) {
        // Dismissing returns to stage 0 and leaves deleteText as it was; Continue clears it, so
        // stage 2 always starts empty.
        AlertDialog(
            onDismissRequest = { deleteStep = 0 },
            title = { Text("Delete account?") },
            text = { Text("This action cannot be undone.") },
            confirmButton = {
                TextButton(onClick = { deleteText = ""; deleteStep = 2 }) {
                    Text("Continue", color = colors.statusDanger)
                }
            },
            dismissButton = { TextButton(onClick = { deleteStep = 0 }) { Text("Cancel") } },
        )
    }
    if (deleteStep == 2) {
        // The comparison is exact and case-sensitive, so "delete" or "DELETE " keeps the button
        // disabled. The deleting check also blocks a second tap while a request is in flight.
        val canSubmit = deleteText == "DELETE" && !deleting
        // Dismissing this dialog while a request runs only hides it; the coroutine keeps going and
        // still applies its result.
        AlertDialog(
            onDismissRequest = { deleteStep = 0 },
            title = { Text("Confirm deletion") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(IxvilinSpace.sm)) {
                    Text("Type DELETE to permanently delete your account.")
                    // The keyboard options suggest capitals and turn off autocorrect, which makes
                    // matching "DELETE" easier but does not enforce it.
                    OutlinedTextField(
                        value = deleteText,
                        onValueChange = { value -> deleteText = value },
                        placeholder = { Text("DELETE") },
                        keyboardOptions = KeyboardOptions(
                            capitalization = KeyboardCapitalization.Characters,
                            autoCorrectEnabled = false,
                        ),
                        singleLine = true,
                    )
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        deleting = true
                        scope.launch {
                            // `canSubmit` guarantees the typed text is exactly "DELETE" when this runs.
                            val response = runCatching { api.deleteAccount() }
                            // The loading flag is cleared before either branch runs, so the Delete
                            // button is enabled again whether the call succeeded or failed.
                            deleting = false
                            // On success the dialog state is reset before onDeleted runs, so
                            // nothing is left open if this screen stays composed.
                            response.onSuccess {
                                deleteStep = 0
                                deleteText = ""
                                onDeleted()
                            }.onFailure { error ->
                                deleteError = error.message ?: "Deletion is temporarily unavailable."
                                deleteStep = 0
                                deleteText = ""
                            }
                        }
                    },
                    enabled = canSubmit,
                ) { Text("Delete", color = colors.statusDanger) }
            },
            dismissButton = { TextButton(onClick = { deleteStep = 0 }) { Text("Cancel") } },
        )
    }
    // The error dialog depends only on deleteError, not on the stage, and because it is saveable
    // it stays up across recreation until the user dismisses it.
    deleteError?.let { message ->
        AlertDialog(onDismissRequest = { deleteError = null }, confirmButton = {
            TextButton(onClick = { deleteError = null }) { Text("OK") }
        }, title = { Text("Couldn't delete account") }, text = { Text(message) })
    }
}

/**
 * Draws the title in uppercase above a rounded surface card, and the rows given as content stack
 * inside that card.
 */
@Composable
internal fun Section(title: String, content: @Composable () -> Unit) {
    val colors = IxvilinTheme.colors
    Column(verticalArrangement = Arrangement.spacedBy(IxvilinSpace.xs)) {
        Text(title.uppercase(), color = colors.textSecondary, style = IxvilinType.labelMicro, modifier = Modifier.padding(start = IxvilinSpace.xxs))
        Column(Modifier.fillMaxWidth().background(colors.bgSurface, RoundedCornerShape(IxvilinSpace.sm))) { content() }
    }
}

/**
 * The row is clickable only when onClick is non-null, so a ValueRow without a handler does not
 * react to taps. Every row gets a minimum touch height and a hairline divider underneath,
 * including the last row in a section.
 */
@Composable private fun RowShell(onClick: (() -> Unit)?, content: @Composable () -> Unit) {
    Column(Modifier.fillMaxWidth().then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)) {
        Column(Modifier.heightIn(min = IxvilinMetrics.minTouchTarget).padding(horizontal = IxvilinSpace.md, vertical = IxvilinSpace.sm), verticalArrangement = Arrangement.Center) { content() }
        HorizontalDivider(thickness = IxvilinMetrics.hairlineWidth, color = IxvilinTheme.colors.lineHairline)
    }
}

/**
 * Puts the label on the left and the value on the right, with a spacer between them. Subtitle and
 * description are each optional and stack below in that order.
 */
@Composable internal fun ValueRow(label: String, value: String?, accented: Boolean = false, subtitle: String? = null, description: String? = null, onClick: (() -> Unit)? = null) {
    val colors = IxvilinTheme.colors
    RowShell(onClick) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(label, style = IxvilinType.textSub, color = colors.textPrimary)
            Spacer(Modifier.weight(1f))
            // A null value shows as empty text. Accented values use a semibold weight and the
            // brand colour, and the size is fixed at 14sp whatever the base style says.
            Text(value.orEmpty(), style = IxvilinType.textFoot.copy(fontWeight = if (accented) FontWeight.SemiBold else FontWeight.Normal, fontSize = 14.sp), color = if (accented) colors.brandFill else colors.textSecondary)
        }
        if (subtitle != null) Text(subtitle, style = IxvilinType.textFoot, color = colors.textTertiary, modifier = Modifier.padding(top = IxvilinSpace.xxs))
        if (description != null) Text(description, style = IxvilinType.textFoot, color = colors.textTertiary, modifier = Modifier.padding(top = IxvilinSpace.xxs))
    }
}

/**
 * When external is true, a 16dp icon is drawn on the right; otherwise an arrow glyph is drawn as
 * text.
 */
@Composable internal fun LinkRow(label: String, external: Boolean, onClick: () -> Unit) {
    val colors = IxvilinTheme.colors
    RowShell(onClick) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(label, style = IxvilinType.textSub, color = colors.textPrimary)
            Spacer(Modifier.weight(1f))
            if (external) Icon(Icons.Filled.MailOutline, null, Modifier.size(16.dp), tint = colors.textTertiary)
            else Text("↗", style = IxvilinType.textFoot, color = colors.textTertiary)
        }
    }
}

/**
 * Uses the danger colour for full-width centred text. While loading, clicks are disabled and a
 * small spinner sits to the left of the text.
 */
@Composable internal fun DangerButton(text: String, loading: Boolean = false, onClick: () -> Unit) {
    val colors = IxvilinTheme.colors
    Row(
        Modifier.fillMaxWidth().heightIn(min = IxvilinMetrics.minTouchTarget).clickable(enabled = !loading, onClick = onClick),
        horizontalArrangement = Arrangement.spacedBy(IxvilinSpace.xs, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (loading) CircularProgressIndicator(modifier = Modifier.size(16.dp), color = colors.statusDanger, strokeWidth = 2.dp)
        Text(text, style = IxvilinType.textSubEmphasis, color = colors.statusDanger, textAlign = TextAlign.Center)
    }
}
