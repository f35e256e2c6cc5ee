/*
 * Shows a modal bottom sheet for renaming a squad, where the user types a draft and Save launches
 * submitRenameSquad in the composable's coroutine scope. That call runs the caller's suspend
 * onSave and then either dismisses the sheet or writes an error message and a refusal flag back
 * into the sheet's remembered state. An error replaces the hint line under the field, and a
 * refusal also shows an appeal button routed to the moderation flow. Editing the field clears the
 * error, so a shown error always describes the last submitted text.
 */
package com.ixvilin.app.squad

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardCapitalization
import com.ixvilin.app.designsystem.IxvilinSpace
import com.ixvilin.app.designsystem.IxvilinTheme
import com.ixvilin.app.designsystem.IxvilinType
import com.ixvilin.app.moderation.ModerationFlow
import kotlinx.coroutines.launch

/**
 * Rename-squad sheet. Saving goes through [onSave]; errors and refusals are shown inline, with an
 * appeal action when the name was refused.
 */
@Composable
fun RenameSquadSheet(
    currentName: String,
    isMutating: Boolean,
    flow: ModerationFlow,
    onSave: suspend (String) -> Unit,
    onDismiss: () -> Unit,
) {
    val colors = IxvilinTheme.colors
    val scope = rememberCoroutineScope()
    // The draft starts empty rather than at currentName, so the field shows its placeholder until
    // the user types.
    var draft by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    // Only read while error is non-null; typing does not reset it, but it has no visible effect
    // once error is cleared.
    var refused by remember { mutableStateOf(false) }
    // The trimmed text is what gets checked, saved and appealed, so "  Foxes " is submitted as
    // "Foxes".
    val trimmed = draft.trim()

    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = colors.bgBase) {
        Column(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = IxvilinSpace.md)
                .padding(bottom = IxvilinSpace.lg),
            verticalArrangement = Arrangement.spacedBy(IxvilinSpace.sm),
            horizontalAlignment = Alignment.Start,
        ) {
            Text("New squad name", style = IxvilinType.displaySection, color = colors.textPrimary)
            OutlinedTextField(
                value = draft,
                onValueChange = { draft = it; error = null },
                singleLine = true,
                placeholder = { Text("New squad name") },
                keyboardOptions = KeyboardOptions(
                    capitalization = KeyboardCapitalization.Words,
                    autoCorrectEnabled = false,
                ),
                textStyle = IxvilinType.textBody,
                modifier = Modifier.fillMaxWidth(),
            )
            // A null error shows the naming hint; a message from a failed save replaces it until
            // the next edit or Save press.
            if (error == null) {
                Text(
                    "2–60 characters. Letters, numbers, spaces, _ . -",
                    style = IxvilinType.textFoot,
                    color = colors.textSecondary,
                )
            } else {
                Text(
                    error!!,
                    style = IxvilinType.textFoot,
                    color = if (refused) colors.badgeContested.ink else colors.statusDanger,
                )
                if (refused) {
                    // Any edit clears error and hides this button, so trimmed here still equals
                    // the name that was refused.
                    TextButton(onClick = { flow.appeal("squad name", trimmed) }) {
                        Text("Appeal this decision", color = colors.brandAccent)
                    }
                }
            }
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(IxvilinSpace.sm),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                TextButton(onClick = onDismiss) { Text("Cancel", color = colors.textSecondary) }
                RowSpacer()
                // RenameSquadRules.canSave decides enablement from the trimmed draft, currentName
                // and isMutating; error is cleared before launching so an earlier message
                // disappears while the save runs.
                Button(
                    onClick = {
                        error = null
                        scope.launch { submitRenameSquad(onSave, trimmed, onDismiss, { error = it }, { refused = it }) }
                    },
                    enabled = RenameSquadRules.canSave(
                        trimmed = trimmed,
                        currentName = currentName,
                        isMutating = isMutating,
                    ),
                ) {
                    Text(if (isMutating) "Saving…" else "Save")
                }
            }
        }
    }
}

/**
 * Saves [name] and closes the sheet; a failure is reported through [setError], with [setRefused]
 * telling a word-filter refusal (which offers the appeal) from any other error.
 */
internal suspend fun submitRenameSquad(
    onSave: suspend (String) -> Unit,
    name: String,
    onDismiss: () -> Unit,
    setError: (String?) -> Unit,
    setRefused: (Boolean) -> Unit,
) {
    // An exception thrown by onSave is caught here rather than reaching the scope, and the sheet
    // is dismissed only when onSave returns normally.
    runCatching { onSave(name) }
        .onSuccess { onDismiss() }
        .onFailure {
            // The refusal flag is rewritten on every failure, so a later non-refusal error removes
            // an appeal button left from an earlier refusal.
            setRefused(SquadCopy.isFilterRefusal(it))
            setError(SquadCopy.createMessage(it))
        }
}
