/*
 * Shows a modal bottom sheet for reporting content or appealing a refused value, then hands the
 * user's choices to the caller as a ReportSubmission. The reason, note and crest switch live in
 * saveable state inside ReportSheet, and ReportSheetRules decides from them whether Send is
 * enabled. It also supplies the note's counter text and the length clamp used by NoteField.
 * NoteField holds no state: it shows the caller's note and reports each clamped edit back through
 * a callback. Disclosure renders the footnote under either form.
 */
package com.ixvilin.app.designsystem

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextAlign

/**
 * Modal bottom sheet for reporting content or appealing a refusal.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ReportSheet(
    mode: ReportMode,
    onSend: (ReportSubmission) -> Unit,
    onDismiss: () -> Unit,
) {
    val colors = IxvilinTheme.colors
    // The reason is null until a row is tapped, and in Appeal mode nothing sets it, so appeals
    // send a null reason. The same holds for the crest switch, which stays false there.
    var reason by rememberSaveable { mutableStateOf<ReportReason?>(null) }
    var note by rememberSaveable { mutableStateOf("") }
    var suppressCrest by rememberSaveable { mutableStateOf(false) }
    // This is recomputed on every recomposition from the current reason and note, so the Send
    // button follows each tap and keystroke without extra state.
    val canSend = ReportSheetRules.canSend(mode, reason, note)

    // Swiping the sheet away or tapping the scrim calls the same onDismiss as Cancel, so those
    // paths send nothing.
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = colors.bgBase) {
        // The column scrolls so the full reason list, switch and note field stay reachable on
        // short screens.
        Column(
            Modifier.verticalScroll(rememberScrollState())
                .padding(
                    horizontal = IxvilinSpace.md,
                ).padding(bottom = IxvilinSpace.lg),
        ) {
            // Title bar: Cancel · Report/Tell us · Send.
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                TextButton(onClick = onDismiss) {
                    Text("Cancel", color = colors.brandOnSurface)
                }
                Text(
                    if (mode is ReportMode.Report) "Report" else "Tell us",
                    Modifier.weight(1f),
                    color = colors.textPrimary,
                    style = IxvilinType.textSubEmphasis,
                    textAlign = TextAlign.Center,
                )
                // onSend runs before onDismiss, so the caller gets the submission before the sheet
                // closes. The note is trimmed only here; the text field keeps the raw text, spaces
                // included.
                TextButton(
                    onClick = {
                        onSend(ReportSubmission(reason, note.trim(), suppressCrest))
                        onDismiss()
                    },
                    enabled = canSend,
                ) {
                    // The label colour mirrors the enabled flag, so a disabled Send also looks
                    // muted.
                    Text(
                        "Send",
                        color = if (canSend) colors.brandOnSurface else colors.textTertiary,
                    )
                }
            }

            // The Report and Appeal branches draw different fields. Inside each branch the smart
            // cast gives access to mode.target or to mode.field and mode.value.
            when (mode) {
                is ReportMode.Report -> {
                    IxvilinMicroLabel(
                        "What's wrong?",
                        Modifier.padding(
                            top = IxvilinSpace.sm,
                            bottom = IxvilinSpace.xxs,
                        ),
                    )
                    // Radio list — exactly one.
                    ReportReason.entries.forEach { r ->
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .clickable { reason = r }
                                .heightIn(min = IxvilinMetrics.minTouchTarget)
                                .padding(vertical = IxvilinSpace.xs),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(
                                r.title,
                                Modifier.weight(1f),
                                color = colors.textPrimary,
                                style = IxvilinType.textBody,
                            )
                            // Only the selected row shows a check. Tapping a row always assigns
                            // that reason, so tapping the selected row again keeps it selected
                            // rather than clearing it.
                            if (reason == r) {
                                Icon(
                                    Icons.Default.Check,
                                    contentDescription = null,
                                    tint = colors.brandFill,
                                )
                            }
                        }
                    }
                    // The switch appears only when the target allows it. When hidden,
                    // suppressCrest keeps its current value, false by default, and is still sent.
                    if (mode.target.offersCrestCheckbox) {
                        Row(
                            Modifier.fillMaxWidth().padding(vertical = IxvilinSpace.xs),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(
                                "Report the crest too",
                                Modifier.weight(1f),
                                color = colors.textPrimary,
                                style = IxvilinType.textSub,
                            )
                            Switch(checked = suppressCrest, onCheckedChange = { suppressCrest = it })
                        }
                    }
                    // Clamping happens inside NoteField before this lambda runs, so note never
                    // grows past what ReportSheetRules.clamped allows.
                    NoteField(note, "Anything else we should know? (optional)") { note = it }
                    Disclosure(mode.target.disclosure)
                }
                is ReportMode.Appeal -> {
                    // The refused field and its value.
                    Column(
                        Modifier.padding(top = IxvilinSpace.sm),
                        verticalArrangement = Arrangement.spacedBy(IxvilinSpace.xxs),
                    ) {
                        // The field name is joined directly after "Refused " with no extra spacing
                        // or formatting.
                        IxvilinMicroLabel("Refused " + mode.field)
                        Text(
                            mode.value,
                            color = colors.textPrimary,
                            style = IxvilinType.textSubEmphasis,
                        )
                    }
                    NoteField(note, "What should we have allowed?") { note = it }
                    // The appeal footnote is fixed text, while the report footnote comes from the
                    // target.
                    Disclosure("We send your name and this note.")
                }
            }
        }
    }
}

/**
 * This field is stateless and controlled by its caller. Each keystroke goes through
 * ReportSheetRules.clamped before reaching onValueChange, so the shown value is always the clamped
 * one.
 */
@Composable
private fun NoteField(
    note: String,
    placeholder: String,
    onValueChange: (String) -> Unit,
) {
    val colors = IxvilinTheme.colors
    // When counterText returns null, supportingText is null too, and the field shows no counter
    // slot at all.
    val counter = ReportSheetRules.counterText(note)
    OutlinedTextField(
        value = note,
        onValueChange = { onValueChange(ReportSheetRules.clamped(it)) },
        modifier = Modifier.fillMaxWidth().padding(top = IxvilinSpace.sm),
        textStyle = IxvilinType.textBody,
        placeholder = { Text(placeholder, color = colors.textTertiary) },
        supportingText =
            counter?.let {
                {
                    // The full-width Box lets the counter align to the end edge, under the field's
                    // right side.
                    Box(Modifier.fillMaxWidth()) {
                        Text(
                            it,
                            Modifier.align(Alignment.CenterEnd),
                            color =
                                if (note.length >= ModerationCopy.noteLimit) {
                                    // The counter turns to the warning ink once the length reaches
                                    // ModerationCopy.noteLimit, not after passing it. If the limit
                                    // were 280, a 280-character note would show this colour and a
                                    // 279-character one the secondary colour.
                                    colors.badgeContested.ink
                                } else {
                                    colors.textSecondary
                                },
                            style = IxvilinType.labelMicro,
                        )
                    }
                }
            },
        keyboardOptions =
            KeyboardOptions(
                capitalization = KeyboardCapitalization.Sentences,
                autoCorrectEnabled = false,
            ),
        maxLines = 6,
        minLines = 3,
    )
}

/**
 * This renders the footnote text in secondary colour, spaced below the field above it.
 */
@Composable
private fun Disclosure(text: String) {
    Text(
        text,
        Modifier.padding(top = IxvilinSpace.md),
        color = IxvilinTheme.colors.textSecondary,
        style = IxvilinType.textFoot,
    )
}
