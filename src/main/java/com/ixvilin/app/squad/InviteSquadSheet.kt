/*
 * Shows a bottom sheet with a squad invite code, or an error with a retry button, or a spinner
 * while the code loads. The code itself comes in through the `code` parameter, so the caller must
 * update it after `onFetch` or `onRevoke`. The sheet only keeps its own error and revoke-progress
 * state. A fetch starts once when the sheet first composes. Turning off a code calls `onRevoke`
 * and then fetches again on the same coroutine.
 */
package com.ixvilin.app.squad

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixvilin.app.designsystem.IxvilinRadius
import com.ixvilin.app.designsystem.IxvilinSpace
import com.ixvilin.app.designsystem.IxvilinTheme
import com.ixvilin.app.designsystem.IxvilinType
import kotlinx.coroutines.launch

/**
 * Bottom sheet that fetches the squad's invite code and lets the user share
 * it or turn it off.
 */
@Composable
fun InviteSquadSheet(
    squadName: String,
    code: String?,
    onFetch: suspend () -> Unit,
    onRevoke: suspend () -> Unit,
    onDismiss: () -> Unit,
) {
    val colors = IxvilinTheme.colors
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Holds the fetch failure message. A non-null value shows the error branch only while `code`
    // is null.
    var error by remember { mutableStateOf<String?>(null) }
    // True while a revoke and its follow-up fetch run. It disables the turn-off button and changes
    // its label.
    var revoking by remember { mutableStateOf(false) }
    // Holds the revoke failure message. It is shown only in the branch that has a code.
    var revokeError by remember { mutableStateOf<String?>(null) }

    // Clears the old error first, so a retry shows the spinner again until the caller supplies a
    // code or the next failure sets a new message. It never sets the code itself. Any throwable
    // from `onFetch` becomes a message through `SquadCopy.inviteMessage`.
    suspend fun fetch() {
        error = null
        try {
            onFetch()
        } catch (e: Throwable) {
            error = SquadCopy.inviteMessage(e)
        }
    }

    // Fetch the invite code when the sheet opens.
    LaunchedEffect(Unit) { fetch() }

    // Swiping the sheet away or tapping outside it calls `onDismiss`, the same callback as the
    // Done button.
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = colors.bgBase) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = IxvilinSpace.md)
                .padding(bottom = IxvilinSpace.lg),
            verticalArrangement = Arrangement.spacedBy(IxvilinSpace.md),
        ) {
            Text("Invite a runner", color = colors.textPrimary, style = IxvilinType.displaySection)
            Text(InviteSquadCopy.header(squadName), color = colors.textSecondary, style = IxvilinType.textSub)

            // Branch order matters. A non-null code always wins, so a fetch error set while a code
            // is present stays hidden. The spinner shows only when there is neither a code nor an
            // error.
            when {
                code != null -> {
                    // Large monospace text, centred on a surface-coloured card.
                    Text(
                        InviteSquadCopy.spaced(code),
                        style = IxvilinType.textBody.copy(
                            fontSize = 34.sp, fontWeight = FontWeight.SemiBold,
                            fontFamily = FontFamily.Monospace,
                        ),
                        color = colors.textPrimary, textAlign = TextAlign.Center,
                        modifier = Modifier.fillMaxWidth()
                            .background(colors.bgSurface, RoundedCornerShape(IxvilinRadius.card))
                            .padding(vertical = IxvilinSpace.lg),
                    )
                    // Sends a plain-text share intent through the system chooser. `runCatching`
                    // swallows any failure to start an activity, so in that case the tap does
                    // nothing.
                    Button(
                        onClick = {
                            val send = android.content.Intent(android.content.Intent.ACTION_SEND).apply {
                                type = "text/plain"
                                putExtra(android.content.Intent.EXTRA_TEXT, InviteSquadCopy.shareText(code, squadName))
                            }
                            runCatching { context.startActivity(android.content.Intent.createChooser(send, null)) }
                        },
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text("Share code link") }
                    revokeError?.let { Text(it, color = colors.statusDanger, style = IxvilinType.textFoot) }
                    // Revoke the current code, then fetch again. A failed revoke shows an error
                    // and keeps the current code.
                    TextButton(
                        onClick = {
                            revoking = true
                            revokeError = null
                            scope.launch {
                                // If `onRevoke` throws, the re-fetch is skipped. `fetch` catches
                                // its own failures, so this catch only sees errors from the
                                // revoke.
                                try {
                                    onRevoke()
                                    // This runs only when the revoke succeeded.
                                    fetch()
                                } catch (_: Exception) {
                                    // The current code stays on screen because only the caller can
                                    // change `code`.
                                    revokeError = "Couldn't turn off this code. It still works. Try again."
                                }
                                // Runs after both the success path and a caught exception, which
                                // re-enables the button.
                                revoking = false
                            }
                        },
                        enabled = !revoking,
                        modifier = Modifier.align(Alignment.CenterHorizontally),
                    ) {
                        Text(
                            if (revoking) "Turning off…" else "Turn off this code",
                            color = colors.statusDanger, style = IxvilinType.textSub,
                        )
                    }
                }
                error != null -> {
                    // The `!!` is needed because a delegated `var` cannot be smart-cast. The
                    // `when` condition has already checked that it is non-null.
                    Text(error!!, color = colors.statusDanger, style = IxvilinType.textFoot)
                    // Starts `fetch` on the composition's scope, so a retry is cancelled if the
                    // sheet leaves composition.
                    Button(onClick = { scope.launch { fetch() } }, modifier = Modifier.fillMaxWidth()) {
                        Text("Try again")
                    }
                }
                else -> {
                    CircularProgressIndicator(
                        modifier = Modifier.align(Alignment.CenterHorizontally).padding(vertical = 40.dp),
                        color = colors.brandFill,
                    )
                }
            }

            TextButton(onClick = onDismiss, modifier = Modifier.align(Alignment.CenterHorizontally)) {
                // The Done button shows in every state.
                Text("Done", color = colors.brandOnSurface)
            }
        }
    }
}
