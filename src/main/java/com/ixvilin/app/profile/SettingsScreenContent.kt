/*
 * Builds the settings screen and runs account deletion as a small step machine held in page state.
 * SettingsPage owns the state and shows either the nickname editor alone or a Scaffold whose body,
 * SettingsScreenContent, lays out the sections and the sign-out and delete buttons. The delete
 * button sets the step to 1, Continue sets it to 2, and each dialog is drawn after the Scaffold
 * from that value, with Cancel or dismissal resetting it to 0. An error dialog appears whenever a
 * message is stored, and openUrl opens links and mail drafts.
 */
package com.ixvilin.app.profile

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardCapitalization
import com.ixvilin.app.designsystem.Appearance
import com.ixvilin.app.designsystem.IxvilinSpace
import com.ixvilin.app.designsystem.IxvilinTheme
import com.ixvilin.app.net.IxvilinApi
import com.ixvilin.app.net.dto.Squad
import com.ixvilin.app.net.dto.User

/**
 * Settings page with the full body ([SettingsScreenContent]): account, appearance, about and
 * support rows, sign-out and the two-step account deletion. (The shorter [SettingsScreen] lacks
 * the appearance, about and support rows.)
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsPage(
    user: User?,
    email: String?,
    squad: Squad?,
    role: String?,
    api: IxvilinApi,
    heartRateConnected: Boolean?,
    onOpenHeartRate: () -> Unit,
    alertsOn: Boolean?,
    onSetAlerts: () -> Unit,
    appearance: Appearance,
    onAppearance: (Appearance) -> Unit,
    blockedCount: Int,
    onBlockedRunners: () -> Unit,
    onUserChanged: (User) -> Unit,
    onSignOut: () -> Unit,
    onDeleteAccount: () -> Unit,
    onBack: () -> Unit,
) {
    val colors = IxvilinTheme.colors
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // These states use rememberSaveable, so an open editor, dialog step, typed text or error
    // survives activity recreation.
    val editingName = rememberSaveable { mutableStateOf(false) }
    // Step 0 shows no dialog, 1 the first confirmation dialog, and 2 the dialog that asks for
    // typed confirmation.
    val deleteStep = rememberSaveable { mutableIntStateOf(0) }
    val deleteText = rememberSaveable { mutableStateOf("") }
    // Unlike its neighbours this flag uses plain remember, so it starts again at false when the
    // activity is recreated.
    val deleting = remember { mutableStateOf(false) }
    val deleteError = rememberSaveable { mutableStateOf<String?>(null) }
    val name = ProfileIdentity.displayName(user?.nickname, email)
    // The role label is only computed when there is a squad; the second argument is true when the
    // squad's captain id equals the user's id.
    val squadRole = squad?.let { ProfileIdentity.roleLabel(role, it.captainUserId == user?.id) }

    // While editing, the nickname screen replaces the settings; back closes the editor.
    if (editingName.value) {
        // Registered only while editing, so system back closes the editor instead of leaving
        // settings.
        BackHandler { editingName.value = false }
        NicknameEditScreen(name, api, onUserChanged) { editingName.value = false }
        // Returning here also skips the deletion and error dialogs while the editor is open, even
        // if a step or error is stored.
        return
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Settings") },
                navigationIcon = { BackButton(onBack)() },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = colors.bgBase),
            )
        },
        containerColor = colors.bgBase,
    ) { inset ->
        SettingsScreenContent(
            inset, onSignOut, deleteStep, email, name, editingName, heartRateConnected, alertsOn, squad,
            squadRole, onOpenHeartRate, onSetAlerts, appearance, onAppearance, context, blockedCount,
            onBlockedRunners, deleting,
        )
    }

    // Dismissing by tapping outside or pressing back resets the step to 0, the same as Cancel.
    if (deleteStep.intValue == 1) {
        AlertDialog(
            onDismissRequest = { deleteStep.intValue = 0 },
            title = { Text("Delete account?") },
            text = { Text("This action cannot be undone.") },
            confirmButton = { DeleteAccountConfirmButton(deleteText, deleteStep, colors) },
            dismissButton = { TextButton(onClick = { deleteStep.intValue = 0 }) { Text("Cancel") } },
        )
    }
    if (deleteStep.intValue == 2) {
        AlertDialog(
            onDismissRequest = { deleteStep.intValue = 0 },
            title = { Text("Confirm deletion") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(IxvilinSpace.sm)) {
                    Text("Type DELETE to permanently delete your account.")
                    // Characters capitalization and disabled autocorrect keep the keyboard from
                    // changing the word as it is typed.
                    OutlinedTextField(
                        value = deleteText.value,
                        onValueChange = { deleteText.value = it },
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
                DeleteAccountAction(deleteStep, deleting, scope, api, onDeleteAccount, deleteError, deleteText, colors)()
            },
            dismissButton = { TextButton(onClick = { deleteStep.intValue = 0 }) { Text("Cancel") } },
        )
    }
    // Shown independently of the step, whenever a message is stored; OK or dismissal clears it to
    // null.
    deleteError.value?.let { message ->
        AlertDialog(
            onDismissRequest = { deleteError.value = null },
            confirmButton = { TextButton(onClick = { deleteError.value = null }) { Text("OK") } },
            title = { Text("Couldn't delete account") },
            text = { Text(message) },
        )
    }
}

/**
 * Lays out the settings body inside the Scaffold inset; it reads and writes the page's state
 * holders directly rather than owning any.
 */
@Composable
private fun SettingsScreenContent(
    inset: PaddingValues,
    onSignOut: () -> Unit,
    deleteStep: MutableIntState,
    email: String?,
    name: String?,
    editingName: MutableState<Boolean>,
    heartRateOn: Boolean?,
    alertsOn: Boolean?,
    squad: Squad?,
    squadRole: String?,
    onToggleHeartRate: () -> Unit,
    onToggleAlerts: () -> Unit,
    appearance: Appearance,
    onAppearance: (Appearance) -> Unit,
    context: Context,
    blockedCount: Int,
    onOpenBlockedRunners: () -> Unit,
    deleting: MutableState<Boolean>,
) {
    // The inset padding comes before verticalScroll so content stays clear of the top bar, while
    // the inner md padding scrolls with the content.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(inset)
            .verticalScroll(rememberScrollState())
            .padding(IxvilinSpace.md),
        verticalArrangement = Arrangement.spacedBy(IxvilinSpace.lg),
    ) {
        Section("Account") {
            // ProfileRows returns a composable that is invoked immediately within the section.
            ProfileRows(
                email,
                name,
                editingName,
                heartRateOn,
                alertsOn,
                squad,
                squadRole,
                onToggleHeartRate,
                onToggleAlerts,
            )()
        }
        Section("Appearance") {
            AppearanceRow(appearance, onAppearance)()
        }
        Section("About") {
            AboutRows(context)()
        }
        Section("Support") {
            // Keyed on context, so each row keeps the same click lambda across recompositions
            // until the context changes.
            val openCommunity = remember(context) {
                { openUrl(context, "https://community-app.example/nutzungsbedingungen.html#community-guidelines") }
            }
            LinkRow("Community guidelines", external = false, onClick = openCommunity)
            ValueRow(
                "Blocked runners",
                if (blockedCount > 0) "$blockedCount" else "",
                onClick = onOpenBlockedRunners,
            )
            val openContact = remember(context) {
                { openUrl(context, "mailto:info@company.example") }
            }
            LinkRow("Contact us", external = true, onClick = openContact)
            val reportProblem = remember(context) {
                { openUrl(context, SettingsRules.reportProblemMailUri()) }
            }
            LinkRow("Report a problem", external = true, onClick = reportProblem)
        }
        DangerButton("Sign out", onClick = onSignOut)
        // Setting the step to 1 opens the first confirmation dialog in SettingsPage.
        val resetDeleteStep = remember(deleteStep) { { deleteStep.intValue = 1 } }
        // While a deletion runs the label reads "Deleting…" and the deleting flag is also passed
        // as the button's second argument.
        DangerButton(
            if (deleting.value) "Deleting…" else "Delete Account",
            deleting.value,
            onClick = resetDeleteStep,
        )
    }
}

/** Opens [url] (a web page or a mail draft); a failure such as no handling app is ignored. */
internal fun openUrl(context: Context, url: String) {
    // With the exception dropped, a tap that no app can handle does nothing and shows the user no
    // message.
    runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
}
