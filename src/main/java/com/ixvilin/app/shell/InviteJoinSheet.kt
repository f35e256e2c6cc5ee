/*
 * Shows a bottom sheet for one invite code: it fetches a preview of the invited squad, then
 * renders an expired, loading or squad-card state. All state is remembered locally. The join
 * button runs in a remembered coroutine scope. It leaves the user's current squad first when that
 * squad differs from the invited one, then joins by code. An invalid-code error from the join
 * switches the sheet to the expired state. Any other error shows a message above the buttons.
 */
package com.ixvilin.app.shell

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.ixvilin.app.designsystem.SquadCrest
import com.ixvilin.app.designsystem.SquadCrestView
import com.ixvilin.app.designsystem.IxvilinHaptics
import com.ixvilin.app.designsystem.IxvilinTheme
import com.ixvilin.app.designsystem.IxvilinType
import com.ixvilin.app.net.IxvilinApi
import com.ixvilin.app.net.IxvilinError
import com.ixvilin.app.net.dto.InvitePreviewSquad
import com.ixvilin.app.net.dto.JoinByCodeRequest
import com.ixvilin.app.net.dto.Squad
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/** Bottom sheet that previews a squad invite and lets the user join it. Signed-out
 *  users are sent to sign in; signed-in users who are in a *different* squad are
 *  warned that joining leaves their current one first. */
@Composable
fun InviteJoinSheet(
    api: IxvilinApi,
    code: String,
    isSignedIn: Boolean,
    currentSquad: Squad?,
    onJoined: () -> Unit,
    onSignIn: () -> Unit,
    onClose: () -> Unit,
) {
    val c = IxvilinTheme.colors
    val view = LocalView.current
    val scope = rememberCoroutineScope()

    var preview by remember { mutableStateOf<InvitePreviewSquad?>(null) }
    var previewFailed by remember { mutableStateOf(false) }
    var joining by remember { mutableStateOf(false) }
    var joinError by remember { mutableStateOf<String?>(null) }
    // Keyed on the current squad's id, so the flag resets when the user's squad changes. Once
    // leaveSquad has succeeded, the flag hides the leave warning and stops a retry from leaving a
    // second time.
    var leftCurrent by remember(currentSquad?.id) { mutableStateOf(false) }

    // Keyed on the code, so a new code cancels the old lookup and clears both preview and failure
    // before fetching again. The sheet then drops back to the loading state.
    LaunchedEffect(code) {
        preview = null
        previewFailed = false
        try {
            preview = api.invitePreview(code).squad
        } catch (e: CancellationException) {
            // A cancellation from a code change, or from the sheet leaving composition, is
            // rethrown so it is not shown as an expired invite.
            throw e
        } catch (_: Exception) {
            previewFailed = true  // gone/expired invite → the "expired" state
        }
    }

    ModalBottomSheet(onDismissRequest = onClose, containerColor = c.bgBase) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The expired check comes first because a failed join can set previewFailed while
            // preview is already filled. That state must win over the squad card.
            when {
                previewFailed -> {
                    Icon(Icons.Filled.Share, null, modifier = Modifier.size(40.dp), tint = c.textTertiary)
                    // Every preview failure lands here, whatever the error was.
                    Text("This invite has expired.", style = IxvilinType.displaySection, color = c.textPrimary)
                    Text("Ask your friend for a new link.", style = IxvilinType.textFoot, color = c.textSecondary)
                    // Done simply closes, like dismissing the sheet.
                    Button(onClick = onClose, modifier = Modifier.padding(top = 8.dp)) { Text("Done") }
                }

                // Still loading: the preview is null and no failure has been recorded yet.
                preview == null -> {
                    CircularProgressIndicator(color = c.brandFill, modifier = Modifier.padding(top = 40.dp))
                    Text("Looking up the invite\u2026", style = IxvilinType.textFoot, color = c.textSecondary)
                }

                else -> {
                    // Safe to assert because the branch above handles null. Taking a local copy
                    // gives the click lambda a fixed, non-null squad.
                    val p = preview!!
                    // Builds the crest from the server's wire fields when the preview carries one.
                    // Otherwise it falls back to a crest seeded from the squad id.
                    val crest = p.crest?.let {
                        SquadCrest.fromWire(it.v, it.shape, it.division, it.field, it.charge, it.emblem, it.rank)
                    } ?: SquadCrest.seeded(p.id)
                    SquadCrestView(crest, crestSize = 72.dp, modifier = Modifier.padding(top = 8.dp))
                    Text(
                        InviteJoinCopy.title(p.name),
                        style = IxvilinType.displaySection,
                        color = c.textPrimary,
                        textAlign = TextAlign.Center,
                    )
                    val body = InviteJoinCopy.body(p.memberCount, p.cityName)
                    // An empty body string means no line is shown at all.
                    if (body.isNotEmpty()) Text(body, style = IxvilinType.textFoot, color = c.textSecondary)
                    // The warning appears only when the user is in some other squad and has not
                    // already left it in this sheet. It is hidden for users with no squad and for
                    // users already in the invited squad.
                    if (currentSquad != null && currentSquad.id != p.id && !leftCurrent) {
                        Text(
                            InviteJoinCopy.leaveBody(currentSquad.name, p.name),
                            style = IxvilinType.textFoot,
                            color = c.badgeContested.ink,
                            textAlign = TextAlign.Center,
                        )
                    }
                    // Set only by a failed join; it is cleared at the start of each new attempt.
                    joinError?.let {
                        Text(it, style = IxvilinType.textFoot, color = c.statusDanger, textAlign = TextAlign.Center)
                    }
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        OutlinedButton(onClick = onClose) { Text("Not now") }
                        if (isSignedIn) {
                            Button(
                                enabled = !joining,
                                modifier = Modifier.weight(1f),
                                onClick = {
                                    scope.launch {
                                        // While joining is true, the button is disabled and shows
                                        // its spinner, so taps cannot start overlapping joins.
                                        joining = true
                                        joinError = null
                                        try {
                                            // Move squads: leave the current one, then join.
                                            if (currentSquad != null && currentSquad.id != p.id && !leftCurrent) {
                                                // The flag is set only after leaveSquad returns. If
                                                // the join below then fails, a retry skips straight
                                                // to joining.
                                                api.leaveSquad(currentSquad.id)
                                                leftCurrent = true
                                            }
                                            // Example: the current squad id already equals the
                                            // invited id. In that case neither call is made, but
                                            // the haptic and onJoined still run.
                                            if (currentSquad?.id != p.id) {
                                                api.joinByCode(JoinByCodeRequest(code))
                                            }
                                            // Reached only when every needed call returned without
                                            // throwing.
                                            IxvilinHaptics.success(view)
                                            onJoined()
                                        } catch (e: Exception) {
                                            // An invalid code means the invite is gone: show the expired state.
                                            if ((e as? IxvilinError)?.code == "squad.invite_code_invalid") {
                                                // The sheet swaps to the expired state instead of
                                                // showing an inline error.
                                                previewFailed = true
                                            } else {
                                                joinError = InviteJoinCopy.joinMessage(e)
                                            }
                                        }
                                        // Runs after both the success and the error paths,
                                        // re-enabling the button and hiding the spinner.
                                        joining = false
                                    }
                                },
                            ) {
                                if (joining) {
                                    CircularProgressIndicator(
                                        modifier = Modifier.size(16.dp).padding(end = 8.dp),
                                        color = c.brandInk,
                                    )
                                }
                                // The label is chosen from the current and invited squad ids. This
                                // is the same comparison that decides whether a leave or join call
                                // is made.
                                Text(InviteJoinCopy.primary(currentSquad?.id, p.id))
                            }
                        } else {
                            // Signed-out users never reach the network here; the tap hands off to
                            // onSignIn.
                            Button(
                                onClick = onSignIn,
                                modifier = Modifier.weight(1f),
                            ) { Text("Sign in to join") }
                        }
                    }
                }
            }
        }
    }
}
