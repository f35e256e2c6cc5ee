package com.ixvilin.app.profile

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import com.ixvilin.app.designsystem.IxvilinSpace
import com.ixvilin.app.designsystem.IxvilinTheme
import com.ixvilin.app.designsystem.IxvilinType
import kotlinx.coroutines.launch

/**
 * Shared inline nickname editor: a field bound to [model]'s draft, a save
 * button and a cancel button, followed by the model's error text.
 *
 * For filter refusals an appeal line is shown; tapping it hands the trimmed
 * draft to [onSubmit], or opens a mail draft when no [onSubmit] is given.
 */
@Composable
fun NicknameEditField(
    model: NicknameEditModel,
    current: String,
    onClose: () -> Unit = {},
    onSubmit: ((String) -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    // Read here during composition because the appeal click handler runs outside composition and
    // cannot read the composition local itself.
    val context = LocalContext.current
    // This scope is tied to this composable, so a save that is still running is cancelled if the
    // editor leaves composition.
    val scope = rememberCoroutineScope()
    // Remembered so the same requester lasts across recompositions and stays attached to the text
    // field below.
    val requester = remember { FocusRequester() }
    // Keyed on Unit, so focus is requested once, when the editor first appears, and not on every
    // recomposition.
    LaunchedEffect(Unit) { requester.requestFocus() }

    // Both the Save button and the keyboard Done action call this, so both take the same path
    // through the model.
    val save: () -> Unit = {
        scope.launch {
            // Suspends until the model's save returns, and passes current to the model unchanged.
            model.save(current)
            // isEditing is checked only after save returns. If the model is still editing, onClose
            // is skipped and the editor stays open so the model's error text can show.
            if (!model.isEditing) onClose()
        }
    }

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(IxvilinSpace.xs),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(IxvilinSpace.xs),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            OutlinedTextField(
                value = model.draft,
                onValueChange = { model.draft = it },
                modifier = Modifier.weight(1f).focusRequester(requester),
                textStyle = IxvilinType.textBody,
                placeholder = { Text("Nickname") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(
                    capitalization = KeyboardCapitalization.None,
                    autoCorrectEnabled = false,
                    imeAction = ImeAction.Done,
                ),
                keyboardActions = KeyboardActions(onDone = { save() }),
            )
            // Whether the button is enabled comes entirely from model.canSave. This composable
            // adds no check of its own.
            Button(
                onClick = save,
                enabled = model.canSave,
            ) {
                // While the model reports a save in progress, a small spinner takes the place of
                // the Save label.
                if (model.isSaving) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(16.dp),
                        strokeWidth = 2.dp,
                    )
                } else {
                    Text("Save", style = IxvilinType.textSubEmphasis)
                }
            }
            // model.cancel runs before onClose, so the host is told to close only after the model
            // has handled the cancel.
            TextButton(onClick = {
                model.cancel()
                onClose()
            }) {
                Text(
                    "Cancel",
                    color = IxvilinTheme.colors.textSecondary,
                    style = IxvilinType.textFoot,
                )
            }
        }
        // Nothing below the row is composed when errorText is null.
        model.errorText?.let { err ->
            Text(
                err,
                color = if (model.errorIsFilterRefusal) IxvilinTheme.colors.badgeContested.ink else IxvilinTheme.colors.statusDanger,
                style = IxvilinType.textFoot,
            )
            if (model.errorIsFilterRefusal) {
                // A filter refusal comes with an appeal affordance.
                Text(
                    "Think this is wrong? Tell us.",
                    modifier = Modifier.clickable {
                        // The draft is read when the line is tapped, so any edits made after the
                        // refusal are included.
                        val name = model.trimmedDraft
                        // A host callback takes precedence over the mail draft. The mail draft is
                        // used only when onSubmit is null.
                        if (onSubmit != null) {
                            onSubmit(name) // appeal handled by the host
                        } else {
                            // Any exception from starting the activity is swallowed, for example
                            // when no app handles mailto links. The tap then does nothing instead
                            // of crashing.
                            runCatching {
                                // Builds a view intent for the mailto URI. The system picks the
                                // mail app that handles it.
                                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(appealMailUri(name))))
                            }
                        }
                    },
                    color = IxvilinTheme.colors.brandFill,
                    style = IxvilinType.textFoot,
                )
            }
        }
    }
}

/** Mail link appealing the refused [name]. */
internal fun appealMailUri(name: String): String = mailto(
    "Nickname appeal (IXVILIN)",
    "The name I wanted: $name\n\nWhat should we have allowed?\n",
)

/**
 * Subject and body are each passed through Uri.encode so their text cannot break the query. For
 * example, "Nickname appeal (IXVILIN)" becomes "Nickname%20appeal%20(IXVILIN)", and each newline
 * in the body becomes %0A.
 */
internal fun mailto(subject: String, body: String): String =
    "mailto:appeals@mail.example?subject=${Uri.encode(subject)}&body=${Uri.encode(body)}"
